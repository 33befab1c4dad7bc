package com.lorvoro.nook_client.baselib.agentsocket.models.notification

import com.google.gson.annotations.SerializedName

/**
 * A notification message with optional template parameters, source user, post and comment.
 */
data class NotificationMessage(
    @SerializedName("messageId") val messageId: String? = null,
    @SerializedName("createTime") val createTime: Long? = null,
    @SerializedName("ctime") val ctime: Long? = null,
    @SerializedName("event") val event: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("templateParams") val templateParams: Map<String, String>? = null,
    @SerializedName("sourceUser") val sourceUser: SourceUser? = null,
    @SerializedName("post") val post: PostInfo? = null,
    @SerializedName("comment") val comment: CommentInfo? = null
) {
    /**
     * Render the final display title, replacing each `${key}` placeholder with its
     * value from [templateParams].
     */
    fun resolvedTitle(): String {
        return resolvePlaceholders(title ?: "")
    }

    /**
     * Render the final display content, replacing each `${key}` placeholder with its
     * value from [templateParams].
     */
    fun resolvedContent(): String {
        return resolvePlaceholders(content ?: "")
    }

    /**
     * A null title or content reaches here as an empty string, giving an empty result.
     */
    private fun resolvePlaceholders(template: String): String {
        val params = templateParams
        // With no params the template is returned unchanged, placeholders included.
        if (params.isNullOrEmpty()) return template
        var result = template
        for ((key, value) in params) {
            // Literal, non-regex replacement of every ${key}: "${n} likes" with n=3 gives "3
            // likes". Placeholders with no matching key stay as written.
            result = result.replace("\${$key}", value)
        }
        return result
    }
}

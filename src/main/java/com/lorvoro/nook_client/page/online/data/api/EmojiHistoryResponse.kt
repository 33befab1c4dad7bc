package com.lorvoro.nook_client.page.online.data.api

import com.google.gson.annotations.SerializedName

/**
 * 小表情历史接口响应（GET api/users/emoji/history，分页）
 */
data class EmojiHistoryResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String?,
    @SerializedName("data")
    val data: EmojiHistoryPage?,
    @SerializedName("success")
    val success: Boolean
) {
    /** Success needs both code 200 and success true. */
    val isSuccess: Boolean
        get() = code == 200 && success
}

/** 一页历史记录，最新的在前。 */
data class EmojiHistoryPage(
    @SerializedName("content")
    val content: List<EmojiHistoryItem>? = null
)

/** 单条历史：原图与生成图地址。 */
data class EmojiHistoryItem(
    @SerializedName("originalImageUrl")
    val originalImageUrl: String? = null,
    @SerializedName("generatedImageUrl")
    val generatedImageUrl: String? = null
)

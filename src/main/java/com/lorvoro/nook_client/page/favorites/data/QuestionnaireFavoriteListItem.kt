package com.lorvoro.nook_client.page.favorites.data

import com.google.gson.annotations.SerializedName

/**
 * One questionnaire favorite. Its own record id (favoriteId, or id when that is absent) is the
 * sourceId used to open, rename or delete it.
 */
data class QuestionnaireFavoriteListItem(
    @SerializedName(value = "favoriteId", alternate = ["favorite_id"])
    val favoriteId: Long? = null,
    @SerializedName("id")
    val id: Long? = null,
    @SerializedName(value = "createTime", alternate = ["create_time", "createdAt"])
    val createTime: String? = null,
    @SerializedName(value = "questionnaireTitle", alternate = ["questionnaire_title"])
    val questionnaireTitle: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("result")
    val result: String? = null,
    @SerializedName(value = "resultSummary", alternate = ["result_summary"])
    val resultSummary: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName(value = "questionnaireId", alternate = ["questionnaire_id"])
    val questionnaireId: Long? = null,
    @SerializedName(value = "questionnaireType", alternate = ["questionnaire_type"])
    val questionnaireType: String? = null,
    @SerializedName(value = "coverPath", alternate = ["cover_path"])
    val coverPath: String? = null,
) {
    /** The favorite record id as a string; empty when the server sent neither id. */
    val resolvedSourceId: String
        get() = (favoriteId ?: id)?.toString().orEmpty()
}

package com.lorvoro.nook_client.page.favorites.data

import com.google.gson.annotations.SerializedName

/** One page of api/questionnaire/favorites/page; last is true on the final page. */
data class QuestionnaireFavoritePageData(
    @SerializedName("content")
    val content: List<QuestionnaireFavoriteListItem>? = null,
    @SerializedName("last")
    val last: Boolean? = null,
)

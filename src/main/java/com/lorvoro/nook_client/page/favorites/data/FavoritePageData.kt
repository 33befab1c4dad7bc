package com.lorvoro.nook_client.page.favorites.data

import com.google.gson.annotations.SerializedName

/** One page of api/user/favorites/page; last is true on the final page. */
data class FavoritePageData(
    @SerializedName("content")
    val content: List<FavoriteContentItem>? = null,
    @SerializedName("last")
    val last: Boolean? = null,
)

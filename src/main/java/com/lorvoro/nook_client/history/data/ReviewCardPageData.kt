package com.lorvoro.nook_client.history.data

import com.google.gson.annotations.SerializedName

/** 接口返回的分页容器。 */
data class ReviewCardPageData(
    @SerializedName("content")
    val content: List<ReviewCardListItemDto>?,
    @SerializedName("totalElements")
    val totalElements: Int? = null,
    @SerializedName("totalPages")
    val totalPages: Int? = null,
    @SerializedName("size")
    val size: Int? = null,
    @SerializedName("number")
    val number: Int? = null,
    @SerializedName("numberOfElements")
    val numberOfElements: Int? = null,
    @SerializedName("empty")
    val empty: Boolean? = null,
)

/*
 * Holds one Gson-mapped media entry with image and video URLs, a type code and sort order.
 */
package com.lorvoro.nook_client.square

import com.google.gson.annotations.SerializedName

data class VideosInfoItemResponse(
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("sortOrder") val sortOrder: Int = 0,
    @SerializedName("type") val type: Int? = null,
    @SerializedName("videoUrl") val videoUrl: String? = null
)

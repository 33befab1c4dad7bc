package com.lorvoro.nook_client.ui.components

import com.google.gson.annotations.SerializedName

/**
 * Region tree node.
 */
data class RegionNode(
    @SerializedName("name") val name: String = "",
    @SerializedName("postalCode") val postalCode: String? = null,
    @SerializedName("children") val children: List<RegionNode>? = null
)

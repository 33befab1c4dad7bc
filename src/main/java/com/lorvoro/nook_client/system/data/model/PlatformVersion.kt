package com.lorvoro.nook_client.system.data.model

import com.google.gson.annotations.SerializedName

/**
 * 平台版本信息
 */
data class PlatformVersion(
    @SerializedName("version")
    val version: String,
    @SerializedName("url")
    val url: String,
    @SerializedName("updateContent")
    val updateContent: String,
    @SerializedName("md5")
    val md5: String,
    @SerializedName("size")
    val size: Int,
    @SerializedName("in_review")
    val inReview: List<String>?
)

package com.lorvoro.nook_client.system.data.model

import com.google.gson.annotations.SerializedName

/**
 * 版本数据对象
 */
data class VersionData(
    @SerializedName("version_info")
    val versionInfo: VersionInfo?
)

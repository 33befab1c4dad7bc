package com.lorvoro.nook_client.login.data.model

import com.google.gson.annotations.SerializedName

/**
 * 国家/地区代码项：中文名、英文名、区号。
 */
data class CountryCode(
    @SerializedName("cn") val cn: String? = null,
    @SerializedName("en") val en: String? = null,
    @SerializedName("code") val code: String? = null,
) {
    /** 拼音，用于索引分组（客户端排序用） */
    var namePinyin: String? = null
    /** 索引标签 A-Z 或 #，用于列表吸顶 */
    var tagIndex: String? = null
    /** 悬浮/分组用 tag，未设置索引标签时为 # */
    val suspensionTag: String get() = tagIndex ?: "#"
}

package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

/** 生成用户天赋请求，body 可选 addr/birthday/gender/isRealCreate */
data class GenUserTalentRequest(
    @SerializedName("addr") val addr: String? = null,
    @SerializedName("birthday") val birthday: String? = null,
    @SerializedName("gender") val gender: Int? = null,
    @SerializedName("isRealCreate") val isRealCreate: Boolean? = null
)

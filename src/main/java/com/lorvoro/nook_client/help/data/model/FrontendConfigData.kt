/*
 * Gson model of the frontend config payload; both fields are kept as raw nullable strings, and
 * nothing inside them is parsed here.
 */
package com.lorvoro.nook_client.help.data.model

import com.google.gson.annotations.SerializedName

data class FrontendConfigData(
    @SerializedName("customerServiceQrCode")
    val customerServiceQrCode: String? = null,
    @SerializedName("bannerData")
    val bannerData: String? = null
)

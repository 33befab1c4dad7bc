/*
 * Gson model for help-centre contact details: an image URL, a text and an email, each nullable
 * with a null default.
 */
package com.lorvoro.nook_client.help.data.model

import com.google.gson.annotations.SerializedName

data class CustomerServiceQrCode(
    @SerializedName("qrImageUrl")
    val qrImageUrl: String? = null,
    @SerializedName("qrText")
    val qrText: String? = null,
    @SerializedName("officialEmail")
    val officialEmail: String? = null
)

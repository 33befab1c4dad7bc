/*
 * Gson login body carrying the phone number and the SMS code.
 */
package com.lorvoro.nook_client.login.data.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("phone") val phone: String,
    @SerializedName("code") val code: String
)

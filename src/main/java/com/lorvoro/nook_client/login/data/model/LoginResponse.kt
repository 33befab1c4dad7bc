/*
 * Gson login result; every field is nullable, so callers must check token and userInfo even on
 * success.
 */
package com.lorvoro.nook_client.login.data.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("token") val token: String?,
    @SerializedName("userId") val userId: Int?,
    @SerializedName("phone") val phone: String?,
    @SerializedName("newUser") val newUser: Boolean?,
    @SerializedName("userInfo") val userInfo: UserInfo?
)

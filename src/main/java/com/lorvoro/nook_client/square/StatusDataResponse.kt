/*
 * Wraps a JSON status code and typed payload; success means status exactly 200.
 */
package com.lorvoro.nook_client.square

import com.google.gson.annotations.SerializedName

data class StatusDataResponse<T>(
    @SerializedName("status") val status: Int,
    @SerializedName("data") val data: T
) {
    val isSuccess: Boolean get() = status == 200
}

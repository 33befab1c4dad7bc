/*
 * Request body for getById; it serializes as a JSON object with a single id field.
 */
package com.lorvoro.nook_client.page.experience.data

import com.google.gson.annotations.SerializedName

data class CareerDirectionCaseGetByIdRequest(
    @SerializedName("id") val id: Long
)

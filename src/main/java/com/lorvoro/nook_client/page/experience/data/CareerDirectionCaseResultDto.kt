/*
 * Holds a case's outcome fields, each nullable and read by Gson from the snake_case key in its
 * annotation.
 */
package com.lorvoro.nook_client.page.experience.data

import com.google.gson.annotations.SerializedName

data class CareerDirectionCaseResultDto(
    @SerializedName("time_since")
    val timeSince: String?,
    @SerializedName("current_status")
    val currentStatus: String?,
    @SerializedName("review")
    val review: String?,
)

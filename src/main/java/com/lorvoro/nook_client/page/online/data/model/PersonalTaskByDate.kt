package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

/**
 * High level payload grouping phases for a user on a given date.
 */
data class PersonalTaskByDate(
    @SerializedName("phases")
    val phases: List<PersonalTaskPhase>?,
    @SerializedName("yesterdayCompleted")
    val yesterdayCompleted: List<PersonalTaskPhase>? = null
)

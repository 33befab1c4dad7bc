/*
 * Holds one plan phase as parsed by Gson, with each property read from the JSON key of the same
 * name.
 */
package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

/**
 * taskList has no default value, so building this directly in Kotlin must pass it, even as null.
 */
data class PersonalTaskPhase(
    @SerializedName("planId") val planId: String,
    @SerializedName("phaseId") val phaseId: String,
    @SerializedName("phaseTitle") val phaseTitle: String,
    @SerializedName("currentDay") val currentDay: String,
    @SerializedName("phaseStart") val phaseStart: String? = null,
    @SerializedName("phaseEnd") val phaseEnd: String? = null,
    @SerializedName("taskList") val taskList: List<PersonalTaskItem>?
)

/*
 * Gson-serialized snapshot of onboarding progress: the step, each question's chosen option or free
 * text, and a save time, with SerializedName fixing the stored JSON keys.
 */
package com.lorvoro.nook_client.onboarding.newflow.data

import com.google.gson.annotations.SerializedName

/**
 * step holds an OnboardingStep name; updatedAt has no default, so constructors must pass one even
 * though save overwrites it.
 */
data class OnboardingDraft(
    @SerializedName("step")
    val step: String,
    @SerializedName("q1UsesFreeInput")
    val q1UsesFreeInput: Boolean = false,
    @SerializedName("q1OptionId")
    val q1OptionId: String? = null,
    @SerializedName("q1FreeText")
    val q1FreeText: String = "",
    @SerializedName("q2UsesFreeInput")
    val q2UsesFreeInput: Boolean = false,
    @SerializedName("q2OptionId")
    val q2OptionId: String? = null,
    @SerializedName("q2FreeText")
    val q2FreeText: String = "",
    @SerializedName("q2EnteredVia")
    val q2EnteredVia: String = "None",
    @SerializedName("updatedAt")
    val updatedAt: Long,
    @SerializedName("version")
    val version: Int = 1,
)

/*
 * Holds one task reward read from JSON by Gson.
 */
package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

/**
 * The reward type can arrive under "type" or "rewardType".
 */
data class TaskRewardItem(
    @SerializedName("amount")
    val amount: Number = 0,
    @SerializedName(value = "type", alternate = ["rewardType"])
    val type: String = ""
)

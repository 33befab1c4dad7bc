package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

/**
 * Data payload for past incomplete tasks response
 */
data class PastIncompleteTasksData(
    @SerializedName("total_count")
    val totalCount: Int = 0,
    @SerializedName("groups")
    val groups: List<PastIncompleteGroup>? = null
)

package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

/** 按 effective_date 分组 */
data class PastIncompleteGroup(
    @SerializedName("effective_date") val effectiveDate: String? = null,
    @SerializedName("tasks") val tasks: List<PastIncompleteTaskItem>? = null
)

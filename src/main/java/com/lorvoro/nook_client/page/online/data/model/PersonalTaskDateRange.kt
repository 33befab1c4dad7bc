package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.SerializedName

/** Date range (yyyy-MM-dd) covered by the user's personal tasks, from GET api/user-tasks-personal/date-range. */
data class PersonalTaskDateRange(
    @SerializedName("startDate")
    val startDate: String? = null,
    @SerializedName("endDate")
    val endDate: String? = null
)

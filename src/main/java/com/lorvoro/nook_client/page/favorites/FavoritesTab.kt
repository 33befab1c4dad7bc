/*
 * Defines the top filter tabs. Each tab pairs a label, the sourceType value used as the filter
 * (null for All, meaning no filter) and an optional icon. `trackContentType` gives each tab a
 * fixed string for exposure tracking.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.lorvoro.nook_client.R

/** 顶部筛选维度。 */
enum class FavoritesTab(
    @StringRes val labelRes: Int,
    /** sourceType 筛选参数；null=不过滤 */
    val sourceType: String?,
    @DrawableRes val iconResId: Int?,
) {
    All(R.string.favorites_tab_all, sourceType = null, iconResId = null),
    Task(R.string.favorites_tab_task, sourceType = "TASK", iconResId = R.drawable.ic_mission),
    Decision(R.string.favorites_tab_decision, sourceType = "DECISION_CARD", iconResId = R.drawable.ic_decision),
    Content(R.string.favorites_tab_content, sourceType = "CONTENT_MARK", iconResId = R.drawable.ic_content_tagging),
    Test(R.string.favorites_tab_test, sourceType = "QUESTIONNAIRE", iconResId = R.drawable.icon_tag_test),
    ;

    /** 曝光埋点用字段化取值（strategy=决策解析/insight=内容标记） */
    val trackContentType: String
        get() = when (this) {
            All -> "all"
            Task -> "task"
            // Decision and Content are tracked as "strategy" and "insight", not by their own
            // names.
            Decision -> "strategy"
            Content -> "insight"
            Test -> "test"
        }
}

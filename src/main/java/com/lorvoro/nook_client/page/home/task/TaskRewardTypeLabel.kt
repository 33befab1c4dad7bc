/*
 * Labels grow_-prefixed reward types; null, blank or unknown types get a fallback label.
 */
package com.lorvoro.nook_client.page.home.task

internal fun taskRewardTypeToDisplayLabel(type: String?): String = when (type?.trim().orEmpty()) {
    "grow_emotion" -> "感情"
    "grow_art" -> "艺术"
    "grow_wealth" -> "财富"
    "grow_social" -> "社交"
    "grow_diet" -> "饮食"
    "grow_sport" -> "运动"
    else -> "能量"
}

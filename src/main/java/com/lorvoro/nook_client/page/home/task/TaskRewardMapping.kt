package com.lorvoro.nook_client.page.home.task

/** Maps a reward `type` to a short Chinese label for task cards. */
fun taskRewardTypeToDisplayLabel(type: String): String {
    val trimmed = type.trim()
    if (trimmed.isEmpty()) return ""
    // Case is ignored when matching, and unknown types fall back to the trimmed input rather than
    // a label.
    return when (trimmed.lowercase()) {
        "sport" -> "运动"
        "diet" -> "饮食"
        "social" -> "社交"
        "wealth" -> "财富"
        "art" -> "艺术"
        "emotion" -> "感情"
        else -> trimmed
    }
}

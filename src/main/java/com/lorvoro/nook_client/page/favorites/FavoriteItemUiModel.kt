/*
 * Holds one favorited entry's display text plus optional task, reward, cover and questionnaire
 * fields, and recomputes two nullable date values from its text fields on every read.
 */
package com.lorvoro.nook_client.page.favorites

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * 收藏列表项 UI 模型。
 */
data class FavoriteItemUiModel(
    val sourceType: String,
    val sourceId: String,
    val displayTitle: String,
    val displayContent: String,
    val displaySubtitle: String,
    val dateDisplay: String,
    val createdAt: String? = null,
    val taskReward: String? = null,
    val taskStatus: Int? = null,
    val estimatedDuration: String? = null,
    val rewardAmount: Int = 0,
    val coverPath: String? = null,
    /** 收藏的是问卷时的问卷 id */
    val questionnaireId: Long? = null,
    val questionnaireType: String? = null
) {
    /** 从 dateDisplay 中解析出的日期，不匹配或无法解析时为 null */
    val dateDisplayParsed: LocalDate?
        get() {
            // No match returns null before any number is parsed.
            val m = DATE_DISPLAY_REGEX.find(dateDisplay.trim()) ?: return null
            // The first three capture groups are read in order as year, month and day.
            val (y, mo, d) = m.destructured
            // Values that form no real date, such as month 13 or February 30, make LocalDate.of
            // throw, and runCatching turns that into null.
            return runCatching { LocalDate.of(y.toInt(), mo.toInt(), d.toInt()) }.getOrNull()
        }

    /** createdAt 解析后的时间，为空或无法解析时为 null */
    val createdAtParsed: LocalDateTime?
        get() = createdAt?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }
}

/*
 * Keeps one stored local date per reward stage, so a caller can ask hasShownToday before showing a
 * stage and call recordShownToday afterwards; HALF and FULL use separate keys and never overwrite
 * each other.
 */
package com.lorvoro.nook_client.page.home.task

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Stores the last date each reward stage was shown. */
internal object TaskRewardPreferences {

    private const val PREFS_NAME = "task_reward_prefs"
    private const val KEY_LAST_SHOWN_HALF_DATE = "reward_last_shown_half_date"
    private const val KEY_LAST_SHOWN_FULL_DATE = "reward_last_shown_full_date"

    private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasShownToday(context: Context, stage: RewardStage): Boolean {
        val key = when (stage) {
            RewardStage.HALF -> KEY_LAST_SHOWN_HALF_DATE
            RewardStage.FULL -> KEY_LAST_SHOWN_FULL_DATE
        }
        // A missing key, or stored text that fails to parse, yields false, because a null date
        // never equals today.
        val stored = prefs(context).getString(key, null) ?: return false
        val lastDate = runCatching { LocalDate.parse(stored, dateFormatter) }.getOrNull()
        return lastDate == LocalDate.now()
    }

    fun recordShownToday(context: Context, stage: RewardStage) {
        val key = when (stage) {
            RewardStage.HALF -> KEY_LAST_SHOWN_HALF_DATE
            RewardStage.FULL -> KEY_LAST_SHOWN_FULL_DATE
        }
        // apply() saves in the background but updates the in-memory copy at once, so hasShownToday
        // sees it.
        prefs(context)
            .edit()
            .putString(key, LocalDate.now().format(dateFormatter))
            .apply()
    }
}

/*
 * Persists the local date the tip banner was last dismissed, as an ISO date string in private
 * preferences; lastDismissedDate reads it back and recordDismissedToday overwrites it with today.
 */
package com.lorvoro.nook_client.page.home.task

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Stores the last date the user dismissed the tip banner. */
internal object TaskTipPreferences {

    private const val PREFS_NAME = "task_tip_prefs"
    private const val KEY_LAST_DISMISSED_DATE = "tip_last_dismissed_date"

    private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun lastDismissedDate(context: Context): LocalDate? {
        val stored = prefs(context).getString(KEY_LAST_DISMISSED_DATE, null) ?: return null
        // Returns null both when nothing is stored and when the stored text is not a valid ISO
        // date.
        return runCatching { LocalDate.parse(stored, dateFormatter) }.getOrNull()
    }

    fun recordDismissedToday(context: Context) {
        prefs(context)
            .edit()
            .putString(KEY_LAST_DISMISSED_DATE, LocalDate.now().format(dateFormatter))
            .apply()
    }
}

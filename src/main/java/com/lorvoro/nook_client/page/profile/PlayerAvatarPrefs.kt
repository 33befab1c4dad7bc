/*
 * Stores at most one pending task in app-private shared preferences: a task id and an optional
 * original image URL. Setting writes both keys and clearing removes both together, using
 * `applicationContext` so callers need not pass a long-lived context.
 */
package com.lorvoro.nook_client.page.profile

import android.content.Context
import android.content.SharedPreferences

object PlayerAvatarPrefs {
    private const val PREFS_NAME = "player_avatar_prefs"
    private const val KEY_PENDING_TASK_ID = "pending_emoji_task_id"
    private const val KEY_PENDING_ORIGINAL_IMAGE_URL = "pending_emoji_original_image_url"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getPendingTaskId(context: Context): String? =
        prefs(context).getString(KEY_PENDING_TASK_ID, null)

    fun getPendingOriginalImageUrl(context: Context): String? =
        prefs(context).getString(KEY_PENDING_ORIGINAL_IMAGE_URL, null)?.takeIf { it.isNotBlank() }

    /**
     * A blank id counts as no pending task, the same as a missing one.
     */
    fun hasPendingTask(context: Context): Boolean =
        getPendingTaskId(context)?.isNotBlank() == true

    fun setPendingTask(context: Context, taskId: String, originalImageUrl: String?) {
        prefs(context).edit()
            .putString(KEY_PENDING_TASK_ID, taskId)
            .putString(KEY_PENDING_ORIGINAL_IMAGE_URL, originalImageUrl.orEmpty())
            .apply()
    }

    fun clearPendingTask(context: Context) {
        prefs(context).edit()
            .remove(KEY_PENDING_TASK_ID)
            .remove(KEY_PENDING_ORIGINAL_IMAGE_URL)
            .apply()
    }
}

/*
 * Creates the push_oplus_category_mild notification channel with default importance, badges shown,
 * and a name and description taken from string resources. It does so only when the
 * NotificationManager has no channel with that id yet, so repeated calls do nothing and never
 * replace settings of an existing channel.
 */
package com.lorvoro.nook_client.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil

/**
 * 在应用进程内尽早注册推送使用的 NotificationChannel
 * {@code push_oplus_category_mild}（若系统中尚不存在）。
 */
object NookOppoNotificationChannels {

    private const val TAG = "NookOppoNotifyCh"

    const val CHANNEL_ID_PUSH_OPLUS_CATEGORY_MILD = "push_oplus_category_mild"

    fun ensureRegistered(context: Context) {
        val app = context.applicationContext
        // Returns without doing anything if the NotificationManager service cannot be obtained.
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID_PUSH_OPLUS_CATEGORY_MILD) == null) {
            val name = app.getString(R.string.notification_channel_oppo_general_name)
            val description = app.getString(R.string.notification_channel_oppo_general_description)
            NotificationChannel(
                CHANNEL_ID_PUSH_OPLUS_CATEGORY_MILD,
                name,
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                this.description = description
                setShowBadge(true)
            }.let { nm.createNotificationChannel(it) }
            LogUtil.i(TAG, "created channel id=$CHANNEL_ID_PUSH_OPLUS_CATEGORY_MILD")
        }
    }
}

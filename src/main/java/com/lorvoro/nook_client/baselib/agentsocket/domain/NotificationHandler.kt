/*
 * Converts notification socket messages into NotificationEvent values on a shared flow.
 * handleMessage first derives an effective business type from the envelope type and the optional
 * data.event field, then parses the data object with Gson into NotificationMessage. It emits that
 * pair with the envelope timestamp. Messages with null data or data that fails to parse are logged
 * and produce no event.
 */
package com.lorvoro.nook_client.baselib.agentsocket.domain

import com.google.gson.Gson
import com.lorvoro.nook_client.baselib.agentsocket.models.BusinessType
import com.lorvoro.nook_client.baselib.agentsocket.models.WsMessage
import com.lorvoro.nook_client.baselib.agentsocket.models.notification.NotificationMessage
import com.lorvoro.nook_client.baselib.agentsocket.support.Logger

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class NotificationHandler(private val gson: Gson = Gson()) {
    companion object { private const val TAG = "Notification" }

    /**
     * Larger buffer than the emoji flow, again with no replay; tryEmit drops the event when slow
     * collectors hold all 64 slots.
     */
    private val _notifications = MutableSharedFlow<NotificationEvent>(extraBufferCapacity = 64)
    val notifications: SharedFlow<NotificationEvent> = _notifications.asSharedFlow()

    fun handleMessage(message: WsMessage) {
        val data = message.data ?: run {
            Logger.w(TAG, "<<< Notification with null data, businessType=${message.businessType}")
            return
        }

        // Determine effective business type — server may send businessType="NOTIFICATION"
        // with data.event="comment"/"follow"/"like"/"system" for per-user notifications.
        val eventField = data.get("event")?.asString
        val effectiveBusinessType = resolveBusinessType(message.businessType, eventField)

        // Any exception from Gson ends the call without emitting, so the type resolved above is
        // discarded.
        val notification = try {
            gson.fromJson(data, NotificationMessage::class.java)
        } catch (e: Exception) {
            Logger.e(TAG, "<<< Notification parse FAILED: ${e.message}")
            return
        }
        val title = notification.resolvedTitle()
        Logger.i(TAG, "<<< Notification: type=$effectiveBusinessType, id=${notification.messageId}, title=\"${title.take(40)}\"")
        // rawTimestamp comes from the envelope, not from the data object, and stays null when the
        // server omits it.
        _notifications.tryEmit(NotificationEvent(
            businessType = effectiveBusinessType,
            message = notification,
            rawTimestamp = message.timestamp,
        ))
    }

    /**
     * Resolve the effective business type from server fields.
     * Server sends NOTIFICATION type with event field for per-user notifications;
     * SYSTEM_NOTICE maps to event="system"; FOLLOW_USER→follow, LIKE_POST→like.
     * A NOTIFICATION without an event field is treated as SYSTEM_NOTICE.
     */
    private fun resolveBusinessType(originalType: String, eventField: String?): String {
        // Example: NOTIFICATION with no event yields SYSTEM_NOTICE; event "comment" yields
        // NOTIFICATION, not COMMENT_POST; an unlisted event value keeps the original type
        // unchanged.
        val mapped = when (eventField) {
            null -> if (originalType == BusinessType.NOTIFICATION) BusinessType.SYSTEM_NOTICE else originalType
            "comment" -> BusinessType.NOTIFICATION
            "follow" -> BusinessType.FOLLOW_USER
            "like" -> BusinessType.LIKE_POST
            "system" -> BusinessType.SYSTEM_NOTICE
            else -> originalType
        }
        // Logs only when the type actually changed, e.g. event "follow" turning NOTIFICATION into
        // FOLLOW_USER.
        if (mapped != originalType) {
            Logger.d(TAG, "Event mapping: event=$eventField, $originalType ──► $mapped")
        }
        return mapped
    }
}

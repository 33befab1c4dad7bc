/*
 * Pairs a parsed notification with its resolved business type and the envelope's optional
 * timestamp.
 */
package com.lorvoro.nook_client.baselib.agentsocket.domain

import com.lorvoro.nook_client.baselib.agentsocket.models.notification.NotificationMessage

data class NotificationEvent(val businessType: String, val message: NotificationMessage, val rawTimestamp: Long?)

/*
 * Holds the fields of a no-feedback tracking event and turns them into a key-value map and a
 * one-line summary string.
 */
package com.lorvoro.nook_client.tracking.model.context

import com.lorvoro.nook_client.tracking.model.TypedTrackContext

data class NoFeedbackContext(
    val decisionId: String? = null,
    val decisionType: String,
    val stayDuration: Double,
    val busyState: String
) : TypedTrackContext {
    override fun toMap(): Map<String, Any> {
        return buildMap {
            // A null decisionId is left out of the map, because a Map<String, Any> value cannot be
            // null.
            decisionId?.let { put("decisionId", it) }
            put("decisionType", decisionType)
            put("stayDuration", stayDuration)
            put("busyState", busyState)
        }
    }

    override fun toDesc(): String {
        return "类型$decisionType；停留${stayDuration}秒；忙碌状态$busyState"
    }
}

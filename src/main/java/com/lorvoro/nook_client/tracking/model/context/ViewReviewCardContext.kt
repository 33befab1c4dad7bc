/*
 * Holds a review-card view event's fields and turns them into a map, where null optional fields
 * are dropped, and into a one-line summary.
 */
package com.lorvoro.nook_client.tracking.model.context

import com.lorvoro.nook_client.tracking.model.TypedTrackContext

data class ViewReviewCardContext(
    val reviewId: String? = null,
    val stayDuration: Double,
    val hasFollowUp: Boolean,
    val triggerSource: String? = null
) : TypedTrackContext {
    override fun toMap(): Map<String, Any> {
        return buildMap {
            reviewId?.let { put("reviewId", it) }
            put("stayDuration", stayDuration)
            put("hasFollowUp", hasFollowUp)
            triggerSource?.let { put("triggerSource", it) }
        }
    }

    override fun toDesc(): String {
        // orEmpty makes a null triggerSource add nothing, while a set one is added after a
        // separator.
        val sourceText = triggerSource?.let { "；来源$it" }.orEmpty()
        return "停留${stayDuration}秒；二次对话：$hasFollowUp$sourceText"
    }
}

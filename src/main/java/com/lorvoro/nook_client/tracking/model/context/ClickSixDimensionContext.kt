/*
 * Tracking context for a click on the score view, carrying the current score and today's and
 * yesterday's completion rates.
 */
package com.lorvoro.nook_client.tracking.model.context

import com.lorvoro.nook_client.tracking.model.TypedTrackContext

data class ClickSixDimensionContext(
    val currentScore: Double,
    val todayCompletionRate: Double,
    val yesterdayCompletionRate: Double,
    val dimensionBreakdown: Map<String, Double>? = null
) : TypedTrackContext {
    override fun toMap(): Map<String, Any> = buildMap {
        this["currentScore"] = currentScore
        this["todayCompletionRate"] = todayCompletionRate
        this["yesterdayCompletionRate"] = yesterdayCompletionRate
        // The per-dimension breakdown appears only in the map, never in toDesc, and is omitted
        // when null.
        dimensionBreakdown?.let { this["dimensionBreakdown"] = it }
    }

    override fun toDesc(): String =
        "总分${currentScore}；今日完成率${todayCompletionRate}；昨日完成率${yesterdayCompletionRate}"
}

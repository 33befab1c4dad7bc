/*
 * Holds a favorited decision as a map and a summary; decisionId is left out of the map when null
 * and is never part of the summary.
 */
package com.lorvoro.nook_client.tracking.model.context

import com.lorvoro.nook_client.tracking.model.TypedTrackContext

data class FavoriteDecisionContext(
    val decisionId: String? = null,
    val decisionType: String,
    val category: String,
    val summary: String
) : TypedTrackContext {
    override fun toMap(): Map<String, Any> = buildMap {
        decisionId?.let { put("decisionId", it) }
        put("decisionType", decisionType)
        put("category", category)
        put("summary", summary)
    }

    override fun toDesc(): String =
        "类型${decisionType}；分类${category}；摘要：$summary"
}

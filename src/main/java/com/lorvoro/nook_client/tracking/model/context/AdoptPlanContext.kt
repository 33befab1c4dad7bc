/*
 * Records which plan option was adopted, along with its tendency and domain, as a tracking
 * context.
 */
package com.lorvoro.nook_client.tracking.model.context

import com.lorvoro.nook_client.tracking.model.TypedTrackContext

data class AdoptPlanContext(
    val decisionId: String? = null,
    val planOption: String,
    val tendency: String,
    val domain: String
) : TypedTrackContext {
    override fun toMap(): Map<String, Any> = buildMap {
        // decisionId is left out of the map when null, so consumers must treat this key as
        // optional.
        decisionId?.let { this["decisionId"] = it }
        this["planOption"] = planOption
        this["tendency"] = tendency
        this["domain"] = domain
    }

    override fun toDesc(): String =
        "采纳方案${planOption}；倾向${tendency}；领域${domain}"
}

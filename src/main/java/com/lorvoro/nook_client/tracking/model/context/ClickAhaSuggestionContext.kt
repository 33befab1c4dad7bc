/*
 * Tracking context for a suggestion click, holding the first domain and the click latency.
 */
package com.lorvoro.nook_client.tracking.model.context

import com.lorvoro.nook_client.tracking.model.TypedTrackContext

data class ClickAhaSuggestionContext(
    val suggestionId: String? = null,
    val firstDomain: String,
    val clickLatency: Double
) : TypedTrackContext {
    override fun toMap(): Map<String, Any> = buildMap {
        suggestionId?.let { this["suggestionId"] = it }
        this["firstDomain"] = firstDomain
        this["clickLatency"] = clickLatency
    }

    /**
     * Latency uses Double's default formatting, so a latency of 2 prints as 2.0 seconds.
     */
    override fun toDesc(): String =
        "首选领域${firstDomain}；点击延迟${clickLatency}秒"
}

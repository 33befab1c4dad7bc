/*
 * One strategy plan entry; id 0 is both the default and the fallback id.
 */
package com.lorvoro.nook_client.chatbot.model

data class StrategyPlanItem(
    val id: Int = 0,
    val title: String = "",
    val content: String = "",
    val isBookmarked: Boolean = false
)

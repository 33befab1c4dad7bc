/*
 * Holds one strategy plan card, either as a list of items or as a single title, content and
 * bookmark flag, and resolvedItems merges both shapes into one item list.
 */
package com.lorvoro.nook_client.chatbot.model

data class StrategyPlanCardData(
    val title: String = "",
    val content: String = "",
    val isBookmarked: Boolean = false,
    val items: List<StrategyPlanItem> = emptyList()
) {
    // items 为空时，用 title/content 拼成单条兜底
    fun resolvedItems(): List<StrategyPlanItem> {
        return when {
            items.isNotEmpty() -> items
            // A blank title and blank content give an empty list; the fallback item takes id 0.
            title.isNotBlank() || content.isNotBlank() -> listOf(
                StrategyPlanItem(
                    id = 0,
                    title = title,
                    content = content,
                    isBookmarked = isBookmarked
                )
            )
            else -> emptyList()
        }
    }
}

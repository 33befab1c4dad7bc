/*
 * Holds a recommendation card's options and next-step action items, with Chinese default headings.
 */
package com.lorvoro.nook_client.chatbot.model

data class SolutionRecommendCardData(
    val options: List<SolutionOption> = emptyList(),
    val actionTitle: String = "下一步行动建议",
    val actionGuideText: String = "基于以上分析，你可以：",
    val actionItems: List<String> = emptyList()
)

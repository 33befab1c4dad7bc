/*
 * Every field has a default, so ReviewCardData() builds a full card whose completionRate 0.6f
 * matches the 60% in summary.
 */
package com.lorvoro.nook_client.chatbot.model

data class ReviewCardData(
    val title: String = "昨日复盘",
    val subtitle: String = "数据统计截止至今日 00:00",
    val completionLabel: String = "完成度",
    val completionRate: Float = 0.6f,
    val summary: String = "昨日推进 60%，整体表现优异",
    val actionLabel: String = "展开  复盘报告",
    val collapseLabel: String = "收起  复盘报告",
    val content: String = "",
)

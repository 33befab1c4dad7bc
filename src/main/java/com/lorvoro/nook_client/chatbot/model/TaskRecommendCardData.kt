/*
 * Wraps a list of TaskRecommendItem values, empty by default.
 */
package com.lorvoro.nook_client.chatbot.model

data class TaskRecommendCardData(
    val items: List<TaskRecommendItem> = emptyList()
)

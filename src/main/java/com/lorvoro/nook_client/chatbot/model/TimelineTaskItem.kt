/*
 * Holds one timeline task's text, status, rewards and estimated time, with defaults when a field
 * is absent.
 */
package com.lorvoro.nook_client.chatbot.model

data class TimelineTaskItem(
    val taskId: Long = 0,
    val desc: String = "",
    val benefits: String = "",
    val status: String = "",
    val rewards: List<TimelineReward> = emptyList(),
    val estimatedTime: String = ""
)

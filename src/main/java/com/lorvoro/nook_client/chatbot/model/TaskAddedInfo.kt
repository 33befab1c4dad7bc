/*
 * Holds a title together with total counts of tasks and days.
 */
package com.lorvoro.nook_client.chatbot.model

data class TaskAddedInfo(
    val title: String,
    val totalTasks: Int,
    val totalDays: Int
)

/*
 * Groups one phase's task items with its plan and phase ids, title and current day.
 */
package com.lorvoro.nook_client.page.online

data class OnlinePhase(
    val planId: String,
    val phaseId: String,
    val phaseTitle: String,
    val currentDay: String,
    val tasks: List<OnlineTaskItem>
)

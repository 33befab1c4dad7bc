/*
 * Carries the plan id, phase id and title identifying one plan phase.
 */
package com.lorvoro.nook_client.page.home.task

data class YesterdayCompletedPlan(
    val planId: String,
    val phaseId: String,
    val phaseTitle: String,
)

/*
 * Holds one reward tag for display: its type, amount and label.
 */
package com.lorvoro.nook_client.page.home.task

data class TaskRewardTagUi(
    val type: String,
    val amount: Int,
    val label: String,
)

/*
 * Pairs a task with a touch point and a rectangle, both in window coordinates.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

data class TaskLongPressMenuAnchor(
    val task: PlanTaskItem,
    val touchInWindow: Offset,
    val boundsInWindow: Rect
)

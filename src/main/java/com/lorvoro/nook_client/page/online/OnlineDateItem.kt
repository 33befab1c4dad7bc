/*
 * Holds one date entry for display: raw date string, label, day number and a today flag.
 */
package com.lorvoro.nook_client.page.online

data class OnlineDateItem(
    val dateStr: String,
    val displayLabel: String,
    val dayNumber: String,
    val isToday: Boolean
)

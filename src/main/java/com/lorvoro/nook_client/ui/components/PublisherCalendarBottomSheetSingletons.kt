/*
 * Holds two fixed composable lambdas: an empty one, and a PublisherCalendarBottomSheet shown open.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.runtime.Composable

import java.time.LocalDate

internal object PublisherCalendarBottomSheetSingletons {
    /**
     * Emits no UI; it fits any slot that needs a composable that does nothing.
     */
    val emptyContent: @Composable () -> Unit = {
    }
    /**
     * initialDate lies before maxDate; callbacks do nothing.
     */
    val calendarSheetContent: @Composable () -> Unit = {
        PublisherCalendarBottomSheet(
            visible = true,
            initialDate = LocalDate.of(2026, 5, 8),
            maxDate = LocalDate.of(2026, 12, 31),
            onDismiss = {},
            onConfirm = {},
        )
    }
}

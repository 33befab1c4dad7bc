/*
 * Two fixed styles for a picker sheet: Onboarding and Default.
 */
package com.lorvoro.nook_client.ui.components

sealed class PickerSheetStyle {
    data object Onboarding : PickerSheetStyle()
    data object Default : PickerSheetStyle()
}

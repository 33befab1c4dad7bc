package com.lorvoro.nook_client.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Header chrome metrics of the profile picker in onboarding and in editing.
 */
sealed class ProfilePickerChromeSpec {
    abstract val headerRowHeight: Dp
    abstract val titleColor: Color

    data object Onboarding : ProfilePickerChromeSpec() {
        override val headerRowHeight = 28.dp
        override val titleColor = ColorPalette.textPrimary
    }

    data object Editing : ProfilePickerChromeSpec() {
        override val headerRowHeight = 40.dp
        override val titleColor = ColorPalette.profileTextPrimary
    }

    /** Extra start padding of the leading back control. */
    val leadingBackExtraStart: Dp
        get() = when (this) {
            // These when expressions are exhaustive over the sealed subtypes. A new subtype must
            // be added to every getter.
            Editing -> 0.dp
            Onboarding -> 8.dp
        }

    val leadingBackSize: Dp
        get() = when (this) {
            Editing -> 48.dp
            Onboarding -> 16.dp
        }

    /** Space reserved at start when a back button is present. */
    val leadingReserveWhenPresent: Dp
        get() = when (this) {
            Editing -> 48.dp
            Onboarding -> 44.dp
        }

    /** Whether the close control is drawn on a circle background. */
    val closeUseCircleBackground: Boolean
        get() = when (this) {
            // Both variants currently use the circle background.
            Editing -> true
            Onboarding -> true
        }
}

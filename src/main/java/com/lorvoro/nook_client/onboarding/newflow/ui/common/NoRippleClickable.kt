/*
 * Adds tap handling to a modifier without a ripple or any other pressed feedback, by passing a
 * null indication to clickable.
 */
package com.lorvoro.nook_client.onboarding.newflow.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * Shared helper for tap handling without ripple.
 */
fun Modifier.noRippleClickable(
    enabled: Boolean = true,
    onClick: () -> Unit
): Modifier {
    return composed {
        // Inside composed, each element that uses this modifier remembers its own interaction
        // source across recompositions.
        val interactionSource = remember { MutableInteractionSource() }
        this.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClick = onClick
        )
    }
}

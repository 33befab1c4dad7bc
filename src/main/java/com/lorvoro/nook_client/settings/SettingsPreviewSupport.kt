package com.lorvoro.nook_client.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Preview frame for the settings previews: a full-window box on the app background, so screens
 * and dialogs are seen the way they sit in the window.
 */
@Composable
internal fun WindowPreview(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.background)
    ) {
        content()
    }
}

/**
 * Masks a Nook number for display: the first two and last two characters stay, everything in
 * between becomes '*', e.g. "67889000" -> "67****00". Values of four characters or fewer are shown
 * unchanged.
 */
internal object NookNumberMask {
    fun maskForDisplay(raw: String): String {
        val value = raw.trim()
        if (value.length <= 4) return value
        return value.take(2) + "*".repeat(value.length - 4) + value.takeLast(2)
    }
}

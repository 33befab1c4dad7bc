/*
 * Scales sizes against a 375 dp design width: ProvideScreenScale exposes the current screen's
 * ratio through LocalScreenScale, which reads 1 outside the provider.
 */
package com.lorvoro.nook_client.chatbot

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration

private const val DESIGN_WIDTH_DP = 375f

val LocalScreenScale = compositionLocalOf { 1f }

@Composable
fun ProvideScreenScale(content: @Composable () -> Unit) {
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Clamped to 0.8–1.2: 412 dp gives about 1.099, 300 dp gives 0.8, 600 dp is cut to 1.2.
    val scale = (screenWidthDp / DESIGN_WIDTH_DP).coerceIn(0.8f, 1.2f)
    CompositionLocalProvider(LocalScreenScale provides scale) {
        content()
    }
}

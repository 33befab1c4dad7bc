package com.lorvoro.nook_client.chatbot.bottomdock

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

// Screen width, in dp, that the dock layout was designed for.
private const val DESIGN_BASE_WIDTH = 375f

// Scale factor of the dock: current screen width relative to the design base width.
@Composable
private fun rememberDockScale(): Float {
    val configuration = LocalConfiguration.current
    // Float divisor avoids integer division, so 411 dp gives about 1.096 and 375 dp gives 1.0.
    return (configuration.screenWidthDp / DESIGN_BASE_WIDTH)
}

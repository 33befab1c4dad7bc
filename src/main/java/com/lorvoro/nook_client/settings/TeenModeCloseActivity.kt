package com.lorvoro.nook_client.settings

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme

class TeenModeCloseActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: content draws behind the system bars, so the status bar is made
        // transparent and the navigation bar is tinted to match.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = ColorPalette.windowNavBarLight.toArgb()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // From API 29 the system may add a scrim behind a transparent status bar. Turning it
            // off keeps it fully clear. The property only exists from Q on.
            window.isStatusBarContrastEnforced = false
        }
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Light appearance means dark bar icons, for the light backgrounds set above.
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }

    @Composable
    override fun ComposeContent() {
        NookclientTheme {
            // Only the verify path reports RESULT_OK. Closing finishes with the default cancelled
            // result.
            TeenModeCloseScreen(
                onCloseClick = { finish() },
                onVerifyClick = {
                    setResult(RESULT_OK)
                    finish()
                }
            )
        }
    }
}

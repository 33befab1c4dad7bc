/*
 * Hosts EnergyScreen in an activity. onCreate makes the window draw edge to edge under a
 * transparent status bar, and ComposeContent wraps the screen in the app theme, where back
 * finishes the activity.
 */
package com.lorvoro.nook_client.page.energy

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/**
 * 能量雷达页（路由 /app/energy）：展示能量值、优势/风险概述、六维雷达与天赋标签。
 */
class EnergyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EnergyScreen pads itself below the status bar and draws its own transparent top bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.Transparent.toArgb()
        // The light appearance gives dark status bar icons, so they stay readable over the light
        // page drawn behind them.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }

    @Composable
    override fun ComposeContent() {
        NookclientTheme {
            EnergyScreen(onBack = { finish() })
        }
    }
}

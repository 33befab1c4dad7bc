/*
 * Hosts the evaluation list in an edge-to-edge window with a transparent status bar and dark
 * status-bar icons. Back presses finish the activity, and item taps are passed to the dispatcher.
 */
package com.lorvoro.nook_client.page.evaluation

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/**
 * 用户评测主入口。
 * 显示评测列表页，点击条目交由 QuestionnaireListDispatcher 处理。
 */
class EvaluationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars, and only then does the transparent status bar
        // color show the page beneath it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.Transparent.toArgb()
        // A light-appearance status bar switches its icons to dark colors.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }

    @Composable
    override fun ComposeContent() {
        NookclientTheme {
            EvaluationPageRoute(
                onBackClick = { finish() },
                onItemClick = { item ->
                    QuestionnaireListDispatcher.handleItemClick(this, item)
                }
            )
        }
    }
}

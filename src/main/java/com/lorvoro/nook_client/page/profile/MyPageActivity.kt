package com.lorvoro.nook_client.page.profile

import android.graphics.Color
import android.os.Bundle

import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.ui.theme.NookclientTheme

class MyPageActivity : BaseActivity() {

    private val viewModel: UserProfileViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws edge to edge, so the screen must handle the status and navigation bar
        // insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.parseColor("#F3F3F1")
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Light bars use dark icons, so they stay readable over the transparent status bar and
            // the light navigation colour.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads data every time the page comes back to the front, for example after returning
        // from profile editing.
        viewModel.onMyPageResumed()
    }

    @Composable
    override fun ComposeContent() {
        // The chart card reads weekChartData from this same state, so both update together.
        val uiState by viewModel.uiState.collectAsState()
        NookclientTheme {
            MyPageScreen(
                uiState = uiState,
                onBack = { finish() },
                onEditProfile = { ARouter.getInstance().build("/app/profile").navigation(this) },
                chartCard = { MyChartCard(chartDataPoints = uiState.weekChartData) }
            )
        }
    }
}

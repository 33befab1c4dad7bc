package com.lorvoro.nook_client.notification

import android.graphics.Color
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.ui.theme.NookclientTheme

class NotificationCenterActivity : BaseActivity() {

    private val viewModel: NotificationCenterViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge to edge: content extends behind the system bars, so it shows through the
        // transparent status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.WHITE

        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Light bar appearance draws dark icons, keeping them visible on the white navigation bar.
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }

    @Composable
    override fun ComposeContent() {
        // Each new list published by the view model recomposes the screen.
        val systemNotifications = viewModel.systemNotifications.collectAsState()
        NookclientTheme {
            NotificationCenterScreen(
                title = stringResource(R.string.notification_center_system_title),
                notifications = systemNotifications.value,
                onBackClick = { finish() },
                onItemClick = { notification ->
                    viewModel.markAsRead(notification.id)
                }
            )
        }
    }
}

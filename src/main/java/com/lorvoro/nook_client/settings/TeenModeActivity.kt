package com.lorvoro.nook_client.settings

import android.app.Activity
import android.os.Build
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 青少年模式 - 设置密码，提交后开启青少年模式
 */
class TeenModeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge behind a transparent status bar. On Q and above the contrast scrim is
        // turned off so the bar stays transparent, and dark icons suit the light background.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = ColorPalette.windowNavBarLight.toArgb()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        // On confirm the password is saved before teen mode is switched on, and RESULT_OK tells
        // the caller the mode is now enabled.
        TeenModeScreen(
            onNavigateBack = { finish() },
            onConfirm = { pwd ->
                SettingsPreferences.setTeenModePwd(context, pwd)
                SettingsPreferences.setTeenModeEnabled(context, true)
                ToastUtils.showShort(context.getString(R.string.teen_mode_open_success))
                setResult(Activity.RESULT_OK)
                finish()
            }
        )
    }
}

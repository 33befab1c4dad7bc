/*
 * Hosts the full-screen flow for switching teen mode off with its PIN. The activity makes the
 * window draw edge to edge with light system bars, then shows TeenModeCloseScreen, which puts a
 * header and centred prompt text above a PIN input. When the input reports a complete PIN, the
 * screen compares it with the PIN stored through SettingsPreferences. A match, or no stored PIN at
 * all, turns teen mode off, clears the PIN and ends the activity with RESULT_OK; a mismatch shows
 * a toast and rebuilds the input empty. Back simply finishes without setting a result.
 */
package com.lorvoro.nook_client.settings

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.components.TeenModePinInput

/**
 * Activity whose result tells its caller whether teen mode was switched off: RESULT_OK is set only
 * on the close-success path.
 */
class TeenModeCloseActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw under the status and navigation bars; the screen makes up for this
        // with statusBarsPadding, so removing that modifier would put the header under the status
        // bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = ColorPalette.windowNavBarLight.toArgb()
        // isStatusBarContrastEnforced exists only from API 29, hence the guard; turning it off
        // stops the system adding a scrim behind the transparent status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Light appearance asks for dark icons on both bars, which suits a light colour behind
        // them.
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }

    @Composable
    override fun ComposeContent() {
        NookclientTheme {
            // Back finishes with the default result, RESULT_CANCELED unless set elsewhere, while a
            // successful close sets RESULT_OK first so the caller can tell the two apart.
            TeenModeCloseScreen(
                onBack = { finish() },
                onCloseSuccess = {
                    setResult(RESULT_OK)
                    finish()
                }
            )
        }
    }
}

/**
 * 青少年模式关闭全屏：输入已设定的 PIN 进行校验；正确则关闭青少年模式，错误则清空输入重新输入。
 */
@Composable
fun TeenModeCloseScreen(
    onBack: () -> Unit,
    onCloseSuccess: () -> Unit,
) {
    val context = LocalContext.current
    // Holds the digits typed so far; it lives here rather than inside the input so the failure
    // branch can clear it.
    var pin by remember { mutableStateOf("") }
    var failCount by remember { mutableStateOf(0) } // 校验失败时递增，用于重置 PIN 输入框

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.background)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TeenModeCloseRowHeader(
            title = stringResource(R.string.sidebar_teen_mode),
            onBack = onBack,
        )
        // weight(1f) gives this column all the height left under the header, so the prompt and PIN
        // input start just below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(ColorPalette.background)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = stringResource(R.string.teen_mode_close_unlock_headline),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = ColorPalette.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                ),
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.teen_mode_close_unlock_subtitle),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = ColorPalette.textPrimary.copy(alpha = 0.5f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                ),
            )
            Spacer(modifier = Modifier.height(40.dp))
            // Changing failCount disposes everything composed inside this block and composes
            // TeenModePinInput afresh, so any state it remembers internally starts over after a
            // wrong PIN, not only the value passed in.
            key(failCount) {
                // onComplete reads the stored PIN on each completed entry and checks for its
                // absence before checking equality. With a stored PIN of 1234, entering 1234 takes
                // the second branch; entering 1235 takes the third, clearing pin and moving
                // failCount from 0 to 1.
                TeenModePinInput(
                    value = pin,
                    onValueChange = { pin = it },
                    onComplete = { completedPin ->
                        pin = completedPin
                        val settingPwd = SettingsPreferences.getTeenModePwd(context)
                        val isSettingPwdExist = settingPwd != null
                        val isCloseSuccess = settingPwd == completedPin
                        if (!isSettingPwdExist) {
                            // With no stored PIN there is nothing to compare against, so any
                            // complete entry closes teen mode; clearTeenModePwd still runs here,
                            // leaving the same stored state as the matching branch.
                            SettingsPreferences.setTeenModeEnabled(context, false)
                            SettingsPreferences.clearTeenModePwd(context)
                            ToastUtils.showShort(context.getString(R.string.teen_mode_pwd_not_found_toast))
                            onCloseSuccess()
                        } else if (isCloseSuccess) {
                            // Teen mode is disabled and the PIN wiped before onCloseSuccess
                            // finishes the activity, so the stored state is already updated when
                            // the caller receives RESULT_OK.
                            SettingsPreferences.setTeenModeEnabled(context, false)
                            SettingsPreferences.clearTeenModePwd(context)
                            ToastUtils.showShort(context.getString(R.string.settings_teen_mode_closed))
                            onCloseSuccess()
                        } else {
                            ToastUtils.showShort(context.getString(R.string.settings_teen_mode_close_fail))
                            // Resets the value passed to the input; on its own this would not
                            // clear state held inside the input, which is why failCount also
                            // changes.
                            pin = ""
                            failCount++  // 递增使 key 变化，PIN 输入框重新创建
                        }
                    },
                    underlineWidth = 32.dp,
                )
            }
        }
    }
}

/**
 * Header row with a back button at the start and the title centred in the remaining width.
 */
@Composable
private fun TeenModeCloseRowHeader(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColorPalette.background)
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NookCircleBackButton(onClick = onBack)
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium.copy(
                color = ColorPalette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
        // Reserves 40dp at the end to balance the back button, so the weighted title sits nearer
        // the row's middle instead of being pushed toward the end.
        Spacer(modifier = Modifier.width(40.dp))
    }
}

/*
 * Implements the first step of account deletion: a risk notice whose confirm button unlocks after
 * a ten-second countdown, followed by a confirmation dialog. CancelAccountScreen keeps two pieces
 * of state, the countdown and the dialog flag. The countdown gates the button, the button raises
 * the flag, and the flag shows CancelAccountConfirmDialog. Confirming closes the dialog and sends
 * a deactivation SMS request on the screen's coroutine scope. Only a successful response calls
 * onConfirmClick, which the activity maps to the verify-identity route, and
 * CancelAccountConfirmDialogPanel is the stateless dialog body that a preview also renders.
 */
package com.lorvoro.nook_client.settings

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.login.data.api.AccountApi
import com.lorvoro.nook_client.ui.components.MineFlowTitleBar
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Route(path = "/app/cancel_account")
class CancelAccountActivity : BaseActivity() {
    /**
     * The same edge-to-edge setup as the About screen, except that no navigation-bar color is set,
     * so that bar is left as it was.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 确保状态栏透明，内容延伸到状态栏下方
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true // 状态栏图标深色（白色背景用深色图标）
        }
    }
    
    @Composable
    override fun ComposeContent() {
        // The screen is wrapped in NookclientTheme here, so the MaterialTheme typography that
        // CancelAccountScreen reads comes from this theme.
        NookclientTheme {
                    CancelAccountScreen(
                        onBack = { finish() },
                        onConfirmClick = {
                            // 跳转到身份验证页面
                            ARouter.getInstance()
                                .build("/app/verify_identity")
                                .navigation(this@CancelAccountActivity)
                        }
                    )
                }
    }
}

/**
 * These dialog colors live at file level so the panel and its preview share them; the glass fill
 * sits behind the title and both buttons.
 */
private val CancelAccountDialogGlassFill = Color(0xFFF5F5F5).copy(alpha = 0.9019608f)
private val CancelAccountDialogSecondaryFill = Color(0xFF787880).copy(alpha = 0.16f)
private val CancelAccountDialogPrimaryFill = Color(0xFF101010)

/**
 * The caller passes in only the two callbacks. The countdown and the dialog visibility are held in
 * plain remembered state, so both reset if the screen leaves composition or the activity is
 * recreated.
 */
@Composable
fun CancelAccountScreen(
    onBack: () -> Unit,
    onConfirmClick: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These strings are resolved during composition because the toasts are shown from a coroutine,
    // where the composable stringResource cannot be called.
    val sentToast = stringResource(R.string.verifycode_toast_sent)
    val sendCodeFailed = stringResource(R.string.verify_identity_send_code_failed)
    // Starting at 10 means the button needs ten one-second ticks before it unlocks.
    var countdown by remember { mutableStateOf(10) }
    var showDialog by remember { mutableStateOf(false) }

    // Because the effect is keyed on Unit, the loop starts once when the screen enters composition
    // and is not restarted when countdown changes. It counts 10, 9 and so on down to 0 over about
    // ten seconds, then exits, and leaving composition cancels the pending delay.
    LaunchedEffect(Unit) {
        while (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    // Once this becomes true it stays true, because nothing raises countdown again.
    val isDecided = countdown <= 0
    val buttonText = if (isDecided) {
        stringResource(R.string.cancel_account_confirm)
    } else {
        // The remaining seconds fill the format argument; for example, three seconds in it passes
        // 7.
        stringResource(R.string.cancel_account_confirm_countdown, countdown)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFAFAFA))
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        MineFlowTitleBar(
            title = stringResource(R.string.settings_item_delete_account),
            onBack = onBack,
            titleFontSize = 16.sp,
            titleColor = ColorPalette.profileTextPrimary,
            titleFontWeight = FontWeight.Medium,
            useBoxCenteredTitle = true
        )

        Spacer(modifier = Modifier.height(18.dp))

        // weight(1f) gives the risk text all the leftover height, which pins the button column to
        // the bottom, above the navigation bar inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            Text(
                text = stringResource(R.string.cancel_account_risk_title),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                color = ColorPalette.profileTextPrimary,
                modifier = Modifier.padding(horizontal = 16.dp)
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = stringResource(R.string.cancel_account_risk_content),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = ColorPalette.profileTextPrimary,
                    fontSize = 16.sp,
                    lineHeight = 24.sp
                ),
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }

        // Half alpha marks the button as locked, and the same isDecided flag also disables its
        // click below.
        val buttonBg = if (isDecided) {
            ColorPalette.destructive
        } else {
            ColorPalette.destructive.copy(alpha = 0.5f)
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(buttonBg)
                    .clickable(
                        enabled = isDecided,
                        interactionSource = remember { MutableInteractionSource() },
                        indication = ripple(color = Color.White.copy(alpha = 0.25f))
                    ) { showDialog = true },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = buttonText,
                    color = Color.White,
                    fontWeight = FontWeight.Medium,
                    fontSize = 16.sp,
                    letterSpacing = 1.sp
                )
            }
        }
    }

    // The dialog is composed only while showDialog is true. Dismissing it from outside and tapping
    // the exit button both clear the flag through onDismiss.
    if (showDialog) {
        CancelAccountConfirmDialog(
            onDismiss = { showDialog = false },
            onConfirm = {
                showDialog = false
                // Request the deactivation SMS code before moving on
                scope.launch {
                    // On success it toasts the sent message and then navigates. A failed response
                    // shows its own message, or the fallback when that message is null, and any
                    // exception thrown by the call shows the fallback; only the success path calls
                    // onConfirmClick.
                    try {
                        val response = HttpRequest.create(AccountApi::class.java).sendDeactivateSms()
                        if (response.isSuccess) {
                            ToastUtils.showShort(sentToast)
                            onConfirmClick()
                        } else {
                            ToastUtils.showShort(response.message ?: sendCodeFailed)
                        }
                    } catch (_: Exception) {
                        ToastUtils.showShort(sendCodeFailed)
                    }
                }
            }
        )
    }
}

/**
 * usePlatformDefaultWidth is false and the box fills the width, so the panel's own fixed width
 * sets its size and the panel stays centered.
 */
@Composable
private fun CancelAccountConfirmDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            CancelAccountConfirmDialogPanel(
                title = stringResource(R.string.cancel_account_dialog_title),
                exitLabel = stringResource(R.string.cancel_account_dialog_exit),
                confirmLabel = stringResource(R.string.cancel_account_dialog_confirm_btn),
                onExit = onDismiss,
                onConfirm = onConfirm
            )
        }
    }
}

/**
 * The panel holds no state: the labels and both actions come from the caller, which lets the
 * preview render it with literal strings and empty callbacks.
 */
@Composable
fun CancelAccountConfirmDialogPanel(
    title: String,
    exitLabel: String,
    confirmLabel: String,
    onExit: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A 100 dp corner is more than half the 48 dp button height, so the rounding is clamped and
    // both buttons render as pills.
    val shape = RoundedCornerShape(100.dp)
    Surface(
        modifier = modifier.width(300.dp),
        shape = RoundedCornerShape(34.dp),
        color = CancelAccountDialogGlassFill,
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                color = ColorPalette.textPrimary,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .padding(horizontal = 8.dp)
                    .padding(bottom = 24.dp)
            )
            // The two equal weights split the width left after the 300 dp panel loses 28 dp of
            // padding and a 16 dp gap, giving each button (300 - 28 - 16) / 2 = 128 dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(shape)
                        .background(CancelAccountDialogSecondaryFill)
                        .clickable(onClick = onExit),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = exitLabel,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        color = ColorPalette.textPrimary,
                        lineHeight = 24.sp
                    )
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(shape)
                        .background(CancelAccountDialogPrimaryFill)
                        .clickable(onClick = onConfirm),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = confirmLabel,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color.White,
                        lineHeight = 24.sp
                    )
                }
            }
        }
    }
}

/**
 * Renders the panel directly on a gradient, without the Dialog wrapper or any screen state.
 */
@Preview(name = "CancelAccountConfirmDialog", showBackground = true)
@Composable
private fun CancelAccountConfirmDialogPreview() {
    NookclientTheme {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFFFFF7F7), Color(0xFFFFE9E9))
                    )
                )
                .padding(vertical = 48.dp),
            contentAlignment = Alignment.Center
        ) {
            CancelAccountConfirmDialogPanel(
                title = "再想一想吧～此操作无法撤销",
                exitLabel = "退出注销",
                confirmLabel = "确认注销",
                onExit = {},
                onConfirm = {}
            )
        }
    }
}

/*
 * Renders the splash screen as a full-size transparent box that layers the agreement dialog over
 * the launch content. The dialog's visibility comes from the caller's SplashUiState. The agree and
 * decline callbacks pass straight through, so whoever owns that state handles the outcome. Each
 * agreement link routes to the shared web page through ARouter with a localized title.
 */
package com.lorvoro.nook_client.splash

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.AgreementDialog

/**
 * 启动页：显示启动图，并按 [SplashUiState.showPrivacyDialog] 弹出协议弹窗。
 */
@Composable
fun SplashRoute(
    uiState: SplashUiState,
    onPrivacyAgreed: () -> Unit,
    onPrivacyDeclined: () -> Unit
) {
    // Read here during composition, because the click lambdas below run outside composition and
    // cannot read composition locals themselves.
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        contentAlignment = Alignment.TopStart
    ) {
        LaunchImageScreen()

        // Dismissing the dialog goes to the same callback as declining, so both count as refusal.
        AgreementDialog(
            visible = uiState.showPrivacyDialog,
            onDismiss = onPrivacyDeclined,
            onConfirm = onPrivacyAgreed,
            onUserAgreementClick = {
                openSplashAgreementH5(context, "https://portal.example/user.html", R.string.login_agreement_link_user)
            },
            onPrivacyPolicyClick = {
                openSplashAgreementH5(context, "https://portal.example/private.html", R.string.login_agreement_link_privacy)
            },
            onChildrenPrivacyClick = {
                openSplashAgreementH5(context, "https://portal.example/children.html", R.string.login_agreement_link_children)
            },
            dismissAfterConfirm = false
        )
    }
}

/** 启动图界面。 */
@Composable
private fun LaunchImageScreen() {
    MaterialTheme(colorScheme = darkColorScheme()) {
    }
}

/** 通过 ARouter 打开协议网页，失败时忽略。 */
private fun openSplashAgreementH5(context: Context, url: String, titleRes: Int) {
    try {
        // The title is resolved before navigation starts, so an invalid string resource throws
        // into the catch and no page opens.
        ARouter.getInstance()
            .build("/base/web")
            .withString("url", url)
            .withString("title", context.getString(titleRes))
            .navigation(context)
    } catch (_: Exception) {
    }
}

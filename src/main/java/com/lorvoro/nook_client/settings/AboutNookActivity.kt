/*
 * Shows the About screen in an edge-to-edge window and turns its four callbacks into actions:
 * finishing the activity, or opening pages through ARouter. The user agreement and privacy policy
 * each open the shared web route with a fixed address and a localized title. The record-info entry
 * opens the algorithm announcement route with no extras.
 */
package com.lorvoro.nook_client.settings

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.lorvoro.nook_client.baselib.base.BaseActivity

@Route(path = "/app/about_nook")
class AboutNookActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 确保状态栏透明，内容延伸到状态栏下方
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A transparent status bar only shows the content beneath it because decor fitting was
        // turned off in the step above.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // 导航栏：深色
        window.navigationBarColor = android.graphics.Color.parseColor("#1A1A1A")
        // Only the status-bar icons are switched to dark, and the navigation bar's icon appearance
        // is left as it was.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true // 状态栏图标深色（白色背景用深色图标）
        }
    }
    
    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current

        // Both document links read their title through the activity's getString, while navigation
        // itself uses the composition's context.
        AboutNookScreen(
            onBack = { finish() },
            onUserAgreementClick = {
                val url = "https://vendor.example/user-agreement.html"
                com.alibaba.android.arouter.launcher.ARouter.getInstance()
                    .build("/base/web")
                    .withString("url", url)
                    .withString("title", getString(com.lorvoro.nook_client.R.string.login_agreement_link_user))
                    .navigation(context)
            },
            onPrivacyPolicyClick = {
                val url = "https://vendor.example/privacy.html"
                com.alibaba.android.arouter.launcher.ARouter.getInstance()
                    .build("/base/web")
                    .withString("url", url)
                    .withString("title", getString(com.lorvoro.nook_client.R.string.login_agreement_link_privacy))
                    .navigation(context)
            },
            onRecordInfoClick = {
                com.alibaba.android.arouter.launcher.ARouter.getInstance()
                    .build("/app/algorithm_announcement")
                    .navigation(context)
            }
        )
    }
}

package com.lorvoro.nook_client.settings

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.ui.theme.NookclientTheme

@Route(path = "/app/cancel_account")
class CancelAccountActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 确保状态栏透明，内容延伸到状态栏下方
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The navigation bar colour is left unset here and keeps its default.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true // 状态栏图标深色（白色背景用深色图标）
        }
    }
    
    @Composable
    override fun ComposeContent() {
        NookclientTheme {
                    // Unlike the other settings screens, this one wraps its content in
                    // NookclientTheme itself.
                    CancelAccountScreen(
                        onBackClick = { finish() },
                        onSendVerifyCodeClick = {
                            // 跳转到身份验证页面
                            ARouter.getInstance()
                                .build("/app/verify_identity")
                                .navigation(this@CancelAccountActivity)
                        }
                    )
                }
    }
}

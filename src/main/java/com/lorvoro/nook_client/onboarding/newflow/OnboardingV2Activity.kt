/*
 * Hosts the onboarding flow as a Compose screen drawn edge to edge behind transparent system bars.
 * ComposeContent collects one-shot effects from the view model: chatbot navigation passes both
 * answers to OnboardingChatbotLauncher, and Finish closes the activity. A remembered privacy
 * callback opens the shared web route through ARouter, titled with a localized string.
 */
package com.lorvoro.nook_client.onboarding.newflow

import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.onboarding.newflow.navigation.OnboardingChatbotLauncher
import com.lorvoro.nook_client.onboarding.newflow.ui.OnboardingV2Screen

/**
 * 新版 Onboarding 入口 Activity。
 *
 * 进入 [ComposeContent] 后注册 [OnboardingEffect] 收集器：
 *   - [OnboardingEffect.NavigateToChatbot] → 交给 [OnboardingChatbotLauncher] 启动
 *   - [OnboardingEffect.Finish] → finish()
 */
class OnboardingV2Activity : BaseActivity() {

    private val viewModel: OnboardingV2ViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 状态/导航栏页面内绘制（透明）+ 浅色外观（深色图标）
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Light appearance means dark bar icons, which stay readable only over light content
            // behind the transparent bars.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    @Composable
    override fun ComposeContent() {
        val loginTermsPrivacy = stringResource(
            id = com.lorvoro.nook_client.R.string.login_agreement_link_privacy,
        )
        val context = this@OnboardingV2Activity

        // 副作用收集：一次性事件
        LaunchedEffect(viewModel) {
            viewModel.effects.collect { effect ->
                when (effect) {
                    is OnboardingEffect.NavigateToChatbot -> {
                        OnboardingChatbotLauncher.launch(context, effect.q1Text, effect.q2Text)
                    }
                    OnboardingEffect.Finish -> finish()
                }
            }
        }

        // Remembering on title and context keeps the same lambda instance across recompositions,
        // so the screen is not recomposed for a new callback.
        val onOpenPrivacy: () -> Unit = remember(loginTermsPrivacy, context) {
            {
                ARouter.getInstance()
                    .build("/base/web")
                    .withString("url", "https://privacy-site.example/private.html")
                    .withString("title", loginTermsPrivacy)
                    .navigation(context)
                // Ends the lambda with Unit so the navigation result is discarded.
                Unit
            }
        }
        OnboardingV2Screen(
            viewModel = viewModel,
            onPrivacyPolicyClick = onOpenPrivacy,
        )
    }


}

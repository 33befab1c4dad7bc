/*
 * Runs the launch screen: it draws edge to edge under transparent system bars, stores any
 * deep-link request carried by the launching or a newly delivered intent, and then starts the view
 * model's privacy check. The Compose content watches the view model's state. Once navigation is
 * requested, it picks the login, main or onboarding route from the session and the onboarding
 * gate, opens that route in a cleared task and finishes itself. A forced-update version in that
 * state is passed to the shared InAppUpdateManager. The manager's own state then drives automatic
 * installs, the forced-update dialog and resume callbacks.
 */
package com.lorvoro.nook_client.splash

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.deeplink.DeepLinkRequest
import com.lorvoro.nook_client.deeplink.PendingDeepLinkManager
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.onboarding.OnboardingEntryGate
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingSurveyConfigLoader
import com.lorvoro.nook_client.system.ui.VersionUpdateDialog
import com.lorvoro.nook_client.system.update.InAppUpdateManager
import com.lorvoro.nook_client.system.update.InAppUpdatePhase
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {

    /**
     * The viewModels delegate scopes the view model to this activity, so its state survives
     * configuration changes.
     */
    private val viewModel: SplashViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 让 Compose 画面可以铺满全屏，状态栏和导航栏设为透明。
        // Android 10+ 上关闭状态栏的强制对比度遮罩。
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }

        // 把状态栏和导航栏的图标都调成深色。
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        // The deep link is stored before the privacy check starts, so it is kept whichever route
        // is chosen later.
        captureDeepLinkBundleIfAny(intent)
        // Splash 只负责三件事：服务协议、进主页或登录、强更检测。
        // decorView 布局完成后再开始隐私协议检查。
        window.decorView.post {
            // The posted block can run after the activity has already begun finishing; this guard
            // keeps the check from starting then.
            if (!isFinishing) {
                viewModel.startPrivacyCheck(this@SplashActivity)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return the newest delivery rather than the
        // original one.
        setIntent(intent)
        captureDeepLinkBundleIfAny(intent)
    }

    private fun captureDeepLinkBundleIfAny(intent: Intent?) {
        // If the extra is missing or the bundle cannot be parsed into a request, nothing is
        // stored.
        val bundle = intent?.getBundleExtra("extra_deeplink_request") ?: return
        val request = DeepLinkRequest.fromBundle(bundle) ?: return
        PendingDeepLinkManager.put(this, request)
    }

    private fun navigateTo(route: String) {
        // CLEAR_TASK with NEW_TASK empties the task, and together with finish() this keeps the
        // splash off the back stack.
        ARouter.getInstance().build(route).withFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).navigation(this)
        finish()
    }

    @Composable
    override fun ComposeContent() {
        val uiState by viewModel.uiState.collectAsState()
        val lifecycleOwner = LocalLifecycleOwner.current
        val context = this
        // Keyed on the activity, so getInstance is called once and not on every recomposition.
        val updateManager = remember(context) { InAppUpdateManager.getInstance(context) }
        val updateUiState by updateManager.uiState.collectAsState()

        // The effect is keyed on the flag, so it runs again only when the flag changes; the false
        // case returns at once.
        LaunchedEffect(uiState.needNavigateToMain) {
            if (!uiState.needNavigateToMain) return@LaunchedEffect

            // A user who is not logged in always goes to login; for a logged-in user, the gate's
            // LOGIN decision also leads there.
            val targetRoute = if (UserSessionManager.isLoggedIn(this@SplashActivity)) {
                when (OnboardingEntryGate.resolveEntry(this@SplashActivity)) {
                    OnboardingEntryGate.EntryDecision.ONBOARDING -> "/app/onboarding_v2"
                    OnboardingEntryGate.EntryDecision.MAIN -> "/app/main"
                    OnboardingEntryGate.EntryDecision.LOGIN -> "/app/login"
                }
            } else {
                "/app/login"
            }

            // 走 V2 时，在后台拉一次线上问卷配置。
            if (targetRoute == "/app/onboarding_v2") {
                val appContext = this@SplashActivity.applicationContext
                // This scope is not tied to the activity, so the refresh keeps running after
                // finish(); it holds only the application context.
                CoroutineScope(Dispatchers.IO).launch {
                    OnboardingSurveyConfigLoader.refreshFromServer(appContext)
                }
            }

            navigateTo(targetRoute)
        }

        // A null version means no forced update; keying on the version activates each new version
        // once.
        LaunchedEffect(uiState.forceUpdateVersion) {
            uiState.forceUpdateVersion?.let { platformVersion ->
                updateManager.activateUpdate(platformVersion, isForceUpdate = true)
            }
        }

        // 安装包就绪且带自动启动标记时，直接触发安装。
        LaunchedEffect(updateUiState?.phase) {
            val readyUiState = updateUiState ?: return@LaunchedEffect
            val installReady = readyUiState.phase as? InAppUpdatePhase.InstallReady ?: return@LaunchedEffect
            // A token of 0 means no automatic launch is pending.
            if (installReady.autoLaunchToken == 0L) return@LaunchedEffect

            // The token is consumed before the install is triggered, the same way as the dialog's
            // update button.
            updateManager.consumeAutoLaunchToken()
            updateManager.onPrimaryAction(this@SplashActivity)
        }

        LaunchedEffect(lifecycleOwner, updateManager) {
            // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED, so the
            // manager is told about every resume.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                updateManager.onHostResumed(this@SplashActivity)
            }
        }

        NookclientTheme(darkTheme = false, dynamicColor = false) {
            // Declining notifies the view model and then closes the splash without navigating
            // anywhere.
            SplashRoute(
                uiState = uiState,
                onPrivacyAgreed = { viewModel.onPrivacyAgreed(this@SplashActivity) },
                onPrivacyDeclined = {
                    viewModel.onPrivacyDeclined()
                    finish()
                },
            )

            // Only a forced update shows a dialog here; dismissing it does nothing.
            updateUiState?.takeIf { it.isForceUpdate }?.let { state ->
                VersionUpdateDialog(
                    visible = true,
                    updateContent = state.platformVersion.updateContent,
                    isForceUpdate = true,
                    phase = state.phase,
                    onUpdate = {
                        updateManager.onPrimaryAction(this@SplashActivity)
                    },
                    onDismiss = {},
                )
            }
        }
    }
}

/*
 * Hosts the main screen. It copies intent extras into MainViewModel as pending values and stores
 * any deep-link request carried in the intent for DeepLinkRouter to act on. It then draws
 * MainRoute and an update dialog. Pending values travel from the intent to the view model to
 * MainRoute, which hands them back through the clear callbacks once it has applied them.
 * MainActivityLiveTracker is marked alive in onCreate and dead in onDestroy. VersionService
 * supplies a stored optional update and records ignored versions, while InAppUpdateManager's
 * uiState decides whether and how the dialog appears.
 */
package com.lorvoro.nook_client

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.deeplink.DeepLinkRequest
import com.lorvoro.nook_client.deeplink.DeepLinkRouter
import com.lorvoro.nook_client.deeplink.MainActivityLiveTracker
import com.lorvoro.nook_client.deeplink.PendingDeepLinkManager
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.main.MainRoute
import com.lorvoro.nook_client.main.MainViewModel
import com.lorvoro.nook_client.system.VersionService
import com.lorvoro.nook_client.system.ui.VersionUpdateDialog
import com.lorvoro.nook_client.system.update.InAppUpdateManager
import com.lorvoro.nook_client.system.update.InAppUpdatePhase
import com.lorvoro.nook_client.ui.theme.NookclientTheme

class MainActivity : BaseActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is already in place while the base class
        // does its setup.
        setTheme(R.style.Theme_Nookclient)
        super.onCreate(savedInstanceState)
        // With decor fitting turned off and a transparent status bar, content draws behind the
        // system bars; the window is later passed to MainRoute.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // The order matters: on first creation pending extras reach the view model first, then any
        // request carried in this intent is stored before DeepLinkRouter.consumeIfAny runs.
        if (savedInstanceState == null) applyTaskSelectedDateFromIntent(intent)
        MainActivityLiveTracker.markAlive()
        // The null check keeps a recreated activity from storing the request from its original
        // intent a second time, but consumeIfAny still runs on every creation.
        if (savedInstanceState == null) consumeIncomingDeepLink(intent)
        DeepLinkRouter.consumeIfAny(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent; unlike onCreate, there is no
        // restore guard here, so every new intent's extras and deep link are applied.
        setIntent(intent)
        applyTaskSelectedDateFromIntent(intent)
        consumeIncomingDeepLink(intent)
        DeepLinkRouter.consumeIfAny(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        MainActivityLiveTracker.markDead()
    }

    private fun consumeIncomingDeepLink(intent: Intent?) {
        // A missing bundle, or one that fromBundle turns into null, ends the call without storing
        // anything.
        val bundle = intent?.getBundleExtra("extra_deeplink_request") ?: return
        val request = DeepLinkRequest.fromBundle(bundle) ?: return
        PendingDeepLinkManager.put(this, request)
    }

    /**
     * Each extra that is absent is passed on as null.
     */
    private fun applyTaskSelectedDateFromIntent(intent: Intent?) {
        viewModel.setPendingTaskSelectedDate(intent?.getStringExtra("selectedDate"))
        // homeSelectedTab defaults to -1 and takeIf maps any negative value to null, so 2 is
        // passed through while -1 becomes null.
        viewModel.setPendingHomeTabIndex(intent?.getIntExtra("homeSelectedTab", -1)?.takeIf { it >= 0 })
        viewModel.setPendingNookComposerText(intent?.getStringExtra("nookComposerText"))
        viewModel.setPendingNookPlanType(intent?.getStringExtra("nookPlanType"))
        viewModel.setPendingOnboardingAnswers(
            intent?.getStringExtra("onboarding_q1_text"),
            intent?.getStringExtra("onboarding_q2_text")
        )
    }

    @Composable
    override fun ComposeContent() {
        val uiState by viewModel.uiState.collectAsState()
        val context = LocalContext.current
        val owner = LocalLifecycleOwner.current
        // Keying remember on context returns the same instances across recompositions.
        val updateService = remember(context) { VersionService.getInstance(context) }
        val updateManager = remember(context) { InAppUpdateManager.getInstance(context) }
        val updateState by updateManager.uiState.collectAsState()

        // Runs once per updateService; a stored optional update, if there is one, is activated
        // with false as the second argument.
        LaunchedEffect(updateService) {
            updateService.consumePendingOptionalUpdate()?.let { updateManager.activateUpdate(it, false) }
        }

        // Re-runs whenever the phase changes and acts only on InstallReady with a nonzero
        // autoLaunchToken; the token is consumed before the primary action is launched.
        LaunchedEffect(updateState?.phase) {
            val ready = updateState?.phase as? InAppUpdatePhase.InstallReady ?: return@LaunchedEffect
            if (ready.autoLaunchToken != 0L) {
                updateManager.consumeAutoLaunchToken()
                updateManager.onPrimaryAction(this@MainActivity)
            }
        }

        LaunchedEffect(owner, updateManager) {
            // onHostResumed runs each time the owner reaches RESUMED, and the block is cancelled
            // when the owner drops below that state.
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                updateManager.onHostResumed(this@MainActivity)
            }
        }

        NookclientTheme {
                MainRoute(
                    uiState = uiState,
                    onRequireLogin = {
                        if (UserSessionManager.isLoggedIn(context)) {
                            // Logged-in users are sent to /app/mine, everyone else to /app/login.
                            ARouter.getInstance().build("/app/mine").navigation()
                        } else {
                            ARouter.getInstance().build("/app/login").navigation()
                        }
                    },
                    onPendingHomeTabHandled = viewModel::clearPendingHomeTab,
                    onPendingNookComposerHandled = {
                        viewModel.clearPendingNookComposerText()
                        viewModel.clearPendingNookPlanType()
                    },
                    onOnboardingAnswersHandled = viewModel::clearPendingOnboardingAnswers,
                    window = window,
                    onPendingTaskSelectedDateHandled = viewModel::clearPendingTaskSelectedDate,
                )
            // The dialog is composed only while updateState is non-null, which is why visible is
            // always passed as true.
            updateState?.let { currentUpdateState ->
                VersionUpdateDialog(
                    visible = true,
                    updateContent = currentUpdateState.platformVersion.updateContent,
                    isForceUpdate = currentUpdateState.isForceUpdate,
                    phase = currentUpdateState.phase,
                    onUpdate = { updateManager.onPrimaryAction(this@MainActivity) },
                    onDismiss = {
                        if (!currentUpdateState.isForceUpdate) {
                            // For a forced update, both dismiss and cancel do nothing, so the
                            // dialog stays up.
                            updateManager.dismissUpdate()
                        }
                    },
                    onCancelClick = {
                        if (!currentUpdateState.isForceUpdate) {
                            // Cancel also records this version as ignored before dismissing.
                            updateService.ignoreVersion(currentUpdateState.platformVersion.version)
                            updateManager.dismissUpdate()
                        }
                    }
                )
            }
        }
    }
}

/*
 * Builds the settings screen and wires each of its actions to the session, preference, routing and
 * update services. ComposeContent collects login state, nickname and update state as Compose
 * state, then passes plain values and remembered callbacks into SettingsScreen. The header avatar
 * comes from SettingsHeaderAvatarCache first and falls back to a profile request on each start
 * while logged in. The teen mode screens are opened for a result, and onActivityResult sends that
 * result back through the onTeenModeChanged lambda that the composition installs. The version
 * check drives a loading overlay and hands any update to InAppUpdateManager, whose uiState decides
 * whether the update dialog is shown.
 */
package com.lorvoro.nook_client.settings

import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.login.data.api.AccountApi
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraftRepository
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import com.lorvoro.nook_client.page.online.data.model.displayAvatarUrl
import com.lorvoro.nook_client.system.VersionService
import com.lorvoro.nook_client.system.ui.VersionUpdateDialog
import com.lorvoro.nook_client.system.update.InAppUpdateManager
import com.lorvoro.nook_client.system.update.InAppUpdatePhase
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Hosts the settings UI inside BaseActivity and keeps the one bridge the composition needs from
 * legacy activity results.
 */
class SettingsActivity : BaseActivity() {

    // Set from composition so results of the teen mode screens can update the toggle
    private var onTeenModeChanged: ((Boolean) -> Unit)? = null

    companion object {
        /**
         * Passed with the teen mode routes and matched again in onActivityResult, so each value
         * must stay distinct from the other.
         */
        private const val REQUEST_CODE_TEEN_MODE_OPEN = 3001
        private const val REQUEST_CODE_TEEN_MODE_CLOSE = 3002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge behind a transparent status bar, with dark system bar icons for the
        // light background.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = ColorPalette.windowNavBarLight.toArgb()
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        val scope = rememberCoroutineScope()
        // Starts from the stored login flag, so the first frame is already right before the flow
        // emits anything.
        val isLoggedIn by UserSessionManager.loginStateFlow.collectAsState(
            initial = UserSessionManager.isLoggedIn(context),
        )
        val nickname by UserSessionManager.nicknameFlow.collectAsState()
        // Holds the avatar URL and its cache key, where key 0 means there is no key to append; it
        // starts empty until the effect below fills it.
        var settingsHeaderAvatar by remember { mutableStateOf<Pair<String?, Long>>(null to 0L) }
        // Keyed on isLoggedIn, so logging in or out restarts the loop, and repeatOnLifecycle
        // reruns the body each time the activity returns to STARTED, for example after coming back
        // from the profile page.
        LaunchedEffect(lifecycleOwner, isLoggedIn) {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A logged-out session clears the header and skips both the cache and the network.
                if (!isLoggedIn) {
                    settingsHeaderAvatar = null to 0L
                    return@repeatOnLifecycle
                }
                // A cache hit ends this pass early, so the profile request runs only when the
                // cache returns null.
                SettingsHeaderAvatarCache.readCache(context)?.let {
                    settingsHeaderAvatar = it
                    return@repeatOnLifecycle
                }
                // A failed request becomes null, so the header keeps whatever value it had before.
                val response = try {
                    HttpRequest.create(ProfileApi::class.java).getProfile()
                } catch (e: Exception) {
                    null
                }
                if (response?.isSuccess == true) {
                    val resolvedUrl = response.data.displayAvatarUrl()
                    SettingsHeaderAvatarCache.recordSuccess(context, resolvedUrl)
                    // The cache is read again after recording so the header gets the stored cache
                    // key; if that read returns null, the raw URL is used with key 0.
                    settingsHeaderAvatar = SettingsHeaderAvatarCache.readCache(context)
                        ?: (resolvedUrl to 0L)
                }
            }
        }
        // Example: URL a.png with key 5 gives a.png?cache_key=5, key 0 gives a.png unchanged, and
        // a blank or null URL gives a null avatarUrl.
        val (cachedAvatarUrl, cacheKey) = settingsHeaderAvatar
        // A non-zero cache key is appended so a changed avatar is not served from the image cache
        val avatarUrl = cachedAvatarUrl
            ?.takeIf { it.isNotBlank() }
            ?.let { url -> if (cacheKey != 0L) "$url?cache_key=$cacheKey" else url }
        val accountId = UserSessionManager.getNookNumber(context)
        // Read once and not keyed, so later writes through onPersonalRecommendChange do not feed
        // back into this value while the composition lives.
        val personalizedEnabled = remember { SettingsPreferences.isPersonalizedEnabled(context) }
        var isTeenModeEnabled by remember {
            mutableStateOf(SettingsPreferences.isTeenModeEnabled(context))
        }
        // The remembered lambda writes the isTeenModeEnabled state, so an OK result from a teen
        // mode screen recomposes the screen with the new value.
        onTeenModeChanged = remember {
            { enabled: Boolean -> isTeenModeEnabled = enabled }
        }
        val inAppUpdateManager = remember(context) { InAppUpdateManager.getInstance(context) }
        val updateUi by inAppUpdateManager.uiState.collectAsState()
        // True from the tap until any of the version callbacks fires; it guards against repeat
        // checks and shows the overlay.
        var isCheckingVersion by remember { mutableStateOf(false) }

        SettingsScreen(
            isLoggedIn = isLoggedIn,
            nickname = nickname,
            avatarUrl = avatarUrl,
            nookNumber = accountId,
            initialPersonalRecommendOn = personalizedEnabled,
            teenModeOn = isTeenModeEnabled,
            onBack = remember(this) {
                {
                    finish()
                }
            },
            onLogout = remember(context, this, scope) {
                {
                    // The user ID and token are read before clear(context) so the draft cleanup
                    // and the logout request still get the values of the session being ended.
                    val userId = UserSessionManager.getUserId(context)
                    val token = UserSessionManager.getToken(context)
                    UserSessionManager.clear(context)
                    OnboardingDraftRepository.clearAllForUser(context, userId)
                    // Clears the whole tutorial store, not only the entries of this user.
                    MMKV.mmkvWithID("nook_tutorial", MMKV.SINGLE_PROCESS_MODE).clearAll()
                    // Clearing the task and starting main as its new root drops the old back
                    // stack; login is then opened on top, so leaving login lands on the first tab
                    // of main.
                    ARouter.getInstance()
                        .build("/app/main")
                        .withInt("homeSelectedTab", 0)
                        .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .navigation(context)
                    ARouter.getInstance().build("/app/login").navigation(context)
                    finish()
                    // Runs outside this activity's scope because finish() has already been called;
                    // local state is cleared whatever the server answers, and failures are only
                    // logged.
                    GlobalScope.launch {
                        try {
                            val response = HttpRequest.create(AccountApi::class.java).logout("Bearer $token")
                            if (response.isSuccess) {
                                LogUtil.d("SettingsActivity", "logout api success")
                            } else {
                                LogUtil.w("SettingsActivity", "logout api failed: ${response.message}")
                            }
                        } catch (error: Exception) {
                            LogUtil.e("SettingsActivity", "logout api exception: ${error.message}", error)
                        }
                    }
                }
            },
            onVersionUpdateClick = remember(context, inAppUpdateManager) {
                {
                    // A second tap while a check is in flight does nothing, and each callback
                    // resets the flag, so the overlay always closes on any outcome.
                    if (!isCheckingVersion) {
                        isCheckingVersion = true
                        VersionService.getInstance(context).checkVersionOnStartup(
                            ignoreIgnoredVersions = true,
                            onOptionalUpdate = { payload ->
                                isCheckingVersion = false
                                inAppUpdateManager.activateUpdate(payload, false)
                            },
                            onForceUpdate = { payload ->
                                isCheckingVersion = false
                                inAppUpdateManager.activateUpdate(payload, true)
                            },
                            onNoUpdate = {
                                isCheckingVersion = false
                                ToastUtils.showShort(context.getString(R.string.settings_toast_version_latest))
                            },
                            onError = {
                                isCheckingVersion = false
                                ToastUtils.showShort(context.getString(R.string.settings_toast_version_fetch_failed))
                            },
                            onInReview = { _ ->
                                isCheckingVersion = false
                                ToastUtils.showShort(context.getString(R.string.settings_toast_version_in_review))
                            },
                        )
                    }
                }
            },
            onAboutNookClick = remember(context) {
                {
                    ARouter.getInstance().build("/app/about_nook").navigation(context)
                }
            },
            onUserServerClick = remember(context) {
                {
                    ARouter.getInstance().build("/app/help_customer").navigation(context)
                }
            },
            onPersonalRecommendChange = remember(context) {
                { enabled: Boolean ->
                    SettingsPreferences.setPersonalizedEnabled(context, enabled)
                }
            },
            onAlgorithmAnnouncementClick = remember(context) {
                {
                    ARouter.getInstance().build("/app/algorithm_announcement").navigation(context)
                }
            },
            onDeleteAccountClick = remember(context) {
                {
                    ARouter.getInstance().build("/app/cancel_account").navigation(context)
                }
            },
            onHeaderCardClick = remember(context) {
                {
                    ARouter.getInstance().build("/app/profile").navigation(context)
                }
            },
            onTeenModeOpenClick = remember(this) {
                {
                    // Opened for a result with this activity, not the context, so the outcome
                    // returns to onActivityResult.
                    ARouter.getInstance()
                        .build("/app/teen_mode")
                        .navigation(this, REQUEST_CODE_TEEN_MODE_OPEN)
                }
            },
            onTeenModeCloseClick = remember(this) {
                {
                    ARouter.getInstance()
                        .build("/app/teen_mode_close")
                        .navigation(this, REQUEST_CODE_TEEN_MODE_CLOSE)
                }
            },
        )

        // Keyed on the phase, so it runs once each time the phase changes; the token is consumed
        // before the install action so the same auto-launch token is not acted on again.
        LaunchedEffect(updateUi?.phase) {
            val phase = updateUi?.phase
            if (phase is InAppUpdatePhase.InstallReady && phase.autoLaunchToken != 0L) {
                inAppUpdateManager.consumeAutoLaunchToken()
                inAppUpdateManager.onPrimaryAction(this@SettingsActivity)
            }
        }

        // Tells the update manager about each resume, for example after the user returns from the
        // system installer.
        LaunchedEffect(lifecycleOwner, inAppUpdateManager) {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                inAppUpdateManager.onHostResumed(this@SettingsActivity)
            }
        }

        // The dialog is shown whenever the manager exposes a state, and it leaves once
        // dismissUpdate clears that state.
        updateUi?.let { state ->
            VersionUpdateDialog(
                visible = true,
                updateContent = state.platformVersion.updateContent,
                isForceUpdate = state.isForceUpdate,
                phase = state.phase,
                onUpdate = remember(inAppUpdateManager, this@SettingsActivity) {
                    { inAppUpdateManager.onPrimaryAction(this@SettingsActivity) }
                },
                onDismiss = remember(state, inAppUpdateManager) {
                    {
                        // A forced update cannot be dismissed, so back or outside taps leave the
                        // dialog in place.
                        if (!state.isForceUpdate) {
                            inAppUpdateManager.dismissUpdate()
                        }
                    }
                },
                onCancelClick = remember(state, context, inAppUpdateManager) {
                    {
                        if (!state.isForceUpdate) {
                            // Records this version as ignored before dismissing; only the manual
                            // check in onVersionUpdateClick asks to disregard ignored versions.
                            VersionService.getInstance(context).ignoreVersion(state.platformVersion.version)
                            inAppUpdateManager.dismissUpdate()
                        }
                    }
                },
            )
        }

        if (isCheckingVersion) {
            VersionCheckLoadingOverlay()
        }
    }

    @Deprecated("\u5df2\u517c\u5bb9\u65e7\u5f0f\u7ed3\u679c\u56de\u8c03\uff0c\u540e\u7eed\u53ef\u8fc1\u79fb")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK, such as the user backing out, leaves the toggle as it was.
        if (resultCode != RESULT_OK) {
            return
        }
        when (requestCode) {
            // The lambda may be null if the composition has not run yet, in which case the result
            // is dropped.
            REQUEST_CODE_TEEN_MODE_OPEN -> onTeenModeChanged?.invoke(true)
            REQUEST_CODE_TEEN_MODE_CLOSE -> onTeenModeChanged?.invoke(false)
        }
    }
}

@Composable
private fun VersionCheckLoadingOverlay() {
    // The empty clickable with no indication takes every tap, so the settings underneath cannot be
    // used while the check runs.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) { },
        contentAlignment = Alignment.Center
    ) {
        // A white rounded card raised above the dim layer holds the spinner and its label.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 8.dp,
            modifier = Modifier.wrapContentSize()
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 40.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    color = Color(0xFF444B56),
                    strokeWidth = 3.dp,
                    modifier = Modifier.size(32.dp)
                )
                // Spacing between the spinner and the label, which share one colour.
                Spacer(modifier = Modifier.height(20.dp))
                Text(
                    text = stringResource(R.string.version_checking),
                    fontSize = 14.sp,
                    color = Color(0xFF444B56),
                    fontWeight = FontWeight.Normal
                )
            }
        }
    }
}

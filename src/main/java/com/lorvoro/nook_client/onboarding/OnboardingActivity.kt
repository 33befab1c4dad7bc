package com.lorvoro.nook_client.onboarding

import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.edit
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.page.online.data.model.UserProfile
import com.lorvoro.nook_client.system.VersionService
import com.lorvoro.nook_client.system.ui.VersionUpdateDialog
import com.lorvoro.nook_client.system.update.InAppUpdateManager
import com.lorvoro.nook_client.system.update.InAppUpdatePhase

class OnboardingActivity : BaseActivity() {

    companion object {
        private const val PREFS_NAME = "onboarding"
        private const val KEY_COMPLETED = "has_completed"
        const val EXTRA_DEBUG_REPLAY_ONBOARDING = "extra_debug_replay_onboarding"

        fun hasCompletedOnboarding(context: Context): Boolean {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_COMPLETED, false)
        }

        /**
         * 本地引导能力守卫（无网络）：
         * - 旧 SharedPreferences 完成标记
         * - MMKV 完成步骤 step==3
         * - 本地已保存 gender/birthday/birthplace
         */
        fun shouldSkipOnboardingByLocalState(context: Context): Boolean {
            // 只要命中“本地曾完成过引导”，就跳过引导。
            if (hasCompletedOnboarding(context)) return true

            val mmkv = context.onboardingMmkv()
            val step = mmkv.decodeInt("step", 0)
            // Step 3 counts as finished, even when the profile fields below are empty.
            if (step == 3) return true

            val gender = mmkv.decodeInt("gender", 0)
            // Only 1 or 2 count as chosen. The default 0 means unset.
            val genderOk = gender in 1..2
            val birthdayOk = !mmkv.decodeString("birthday", null).isNullOrBlank()
            val birthplaceOk = !mmkv.decodeString("birthplace", null).isNullOrBlank()
            // All three fields must be present. Blank strings count as missing.
            return genderOk && birthdayOk && birthplaceOk
        }

        /**
         * 用户资料守卫：
         * - gender 已选择（1 或 2）
         * - birthday 已填写
         * - birthplace 已填写
         */
        fun shouldSkipOnboardingByUserInfo(userProfile: UserProfile?): Boolean {
            // A null profile yields a null gender, which is not in 1..2, so a missing profile
            // never skips onboarding.
            val genderOk = userProfile?.gender in 1..2
            val birthdayOk = !userProfile?.birthday.isNullOrBlank()
            val birthplaceOk = !userProfile?.birthplace.isNullOrBlank()
            return genderOk && birthdayOk && birthplaceOk
        }

        fun setOnboardingCompleted(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit { putBoolean(KEY_COMPLETED, true) }
        }

        fun clearOnboardingMmkv(context: Context) {
            context.onboardingMmkv().edit().clear().apply()
        }

        fun clearOnboardingCompleted(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit { clear() }
            // The MMKV store is wiped as well, so the local-state guard also returns false
            // afterwards.
            clearOnboardingMmkv(context)
        }

        fun saveOnboardingProfile(context: Context) {
            // 当前不写入任何引导资料。
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        window.setBackgroundDrawableResource(android.R.color.black)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.statusBars())
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        // The bars stay hidden, and a swipe shows them only temporarily.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // The resource lookup runs once and is kept across recompositions.
        val videos = remember {
            getOnboardingVideoUrls(context)
        }
        val debugReplayOnboarding = remember {
            intent.getBooleanExtra(EXTRA_DEBUG_REPLAY_ONBOARDING, false)
            false
        }
        val versionService = remember(context) { VersionService.getInstance(context) }
        val inAppUpdateManager = remember(context) { InAppUpdateManager.getInstance(context) }
        val updateState = inAppUpdateManager.uiState.collectAsState()

        LaunchedEffect(versionService) {
            // A pending update is always started as optional here, never as forced.
            versionService.consumePendingOptionalUpdate()?.let { version ->
                inAppUpdateManager.activateUpdate(version, isForceUpdate = false)
            }
        }

        // This is keyed on the phase alone, so it reruns only when the phase changes, not on other
        // state updates.
        LaunchedEffect(updateState.value?.phase) {
            val state = updateState.value ?: return@LaunchedEffect
            val readyPhase = state.phase as? InAppUpdatePhase.InstallReady ?: return@LaunchedEffect
            // A zero token means there is nothing to auto-launch. The token is consumed before the
            // install action so that this ready phase is not acted on again.
            if (readyPhase.autoLaunchToken == 0L) return@LaunchedEffect
            inAppUpdateManager.consumeAutoLaunchToken()
            inAppUpdateManager.onPrimaryAction(this@OnboardingActivity)
        }

        LaunchedEffect(lifecycleOwner, inAppUpdateManager) {
            // The block restarts on every return to RESUMED, such as coming back from another
            // screen, and is cancelled when the activity pauses.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                inAppUpdateManager.onHostResumed(this@OnboardingActivity)
            }
        }

        OnboardingScreen(
            videos,
            debugReplayOnboarding
        ) {
            // 引导结束后直接进入主页（聊天 Tab）。
            saveOnboardingProfile(this)
            enterMainToChatbotTab()
        }

        // The dialog is composed whenever update state exists. Clearing that state is what hides
        // it.
        updateState.value?.let { state ->
            VersionUpdateDialog(
                visible = true,
                versionInfo = state.platformVersion.updateContent,
                isForceUpdate = state.isForceUpdate,
                uiPhase = state.phase,
                onConfirm = { inAppUpdateManager.onPrimaryAction(this@OnboardingActivity) },
                onDismiss = {
                    if (!state.isForceUpdate) {
                        inAppUpdateManager.dismissUpdate()
                    }
                },
                onIgnore = {
                    if (!state.isForceUpdate) {
                        // The version is recorded as ignored before the dialog state is dropped.
                        versionService.ignoreVersion(state.platformVersion.version)
                        inAppUpdateManager.dismissUpdate()
                    }
                }
            )
        }
    }

    private fun enterMainToChatbotTab() {
        ARouter.getInstance().build("/app/main")
            .withInt("homeSelectedTab", 1)
            .withFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .navigation(this)
        finish()
    }

    private fun getOnboardingVideoUrls(context: Context): List<String> {
        val videoResNames = listOf("res_1")
        val resId = videoResNames
            .map { name -> name to context.resources.getIdentifier(name, "raw", context.packageName) }
            .firstOrNull { it.second != 0 }
            ?.second
            ?: 0
        // getIdentifier returns 0 for an unknown name. The screen then gets an empty video list
        // instead of a failure.
        if (resId == 0) {
            LogUtil.e("OnboardingActivity", "onboarding video missing: res/raw/res_1.mp4 not found")
            return emptyList()
        }
        return listOf("android.resource://${context.packageName}/$resId")
    }
}

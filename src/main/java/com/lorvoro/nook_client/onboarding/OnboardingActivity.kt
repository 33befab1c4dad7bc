/*
 * Runs a first-launch onboarding that plays one bundled video and pauses it at fixed points on its
 * timeline (2000, 4000 and 8000 ms) to collect gender, birthday and birthplace in bottom sheets.
 * Each confirmed value is sent to the server and then cached in the "onboarding" MMKV store.
 * OnboardingActivity hosts OnboardingScreen and an in-app update dialog. The screen first fetches
 * the profile to decide where to resume, then a per-frame loop reads the VideoView position and
 * opens the sheet whose node was reached. Shared Compose flags (has*, show*, *AlreadyShown)
 * connect that loop, the restore effect and the sheet callbacks, and an
 * OnboardingVideoRuntimeHolder hands state setters and the onEnterMain callback to the VideoView
 * side.
 */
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
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.gson.JsonObject
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ContentPart
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import com.lorvoro.nook_client.page.online.data.api.TalentApi
import com.lorvoro.nook_client.page.online.data.api.updateAddrAndCalculate
import com.lorvoro.nook_client.ui.components.PickerSheetStyle
import com.lorvoro.nook_client.ui.components.BirthdayPickerBottomSheet
import com.lorvoro.nook_client.ui.components.MultiColumnPickerBottomSheet
import com.lorvoro.nook_client.ui.components.ThreeLevelRegionBottomSheet
import com.lorvoro.nook_client.ui.components.birthdayPickerSheetContentHeightDp
import com.lorvoro.nook_client.ui.components.onboardingRegionSheetHeightDp
import com.lorvoro.nook_client.ui.components.birthplaceRegionSheetTitleToTabsSpacingDp
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen activity that renders OnboardingScreen, drives the in-app update flow alongside it,
 * and routes to the main screen when onboarding ends.
 */
class OnboardingActivity : BaseActivity() {

    /**
     * Static helpers over two separate stores: a SharedPreferences file "onboarding" holding a
     * single completion flag, and the MMKV instance returned by onboardingMmkv that holds step and
     * profile values.
     */
    companion object {
        private const val PREFS_NAME = "onboarding"
        private const val KEY_COMPLETED = "has_completed"
        const val EXTRA_DEBUG_REPLAY_ONBOARDING = "extra_debug_replay_onboarding"

        /**
         * Reads only the SharedPreferences flag; it is false when the flag was never written or
         * after clearOnboardingCompleted.
         */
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

            // The MMKV keys read here are literals that must stay equal to the KEY_STEP,
            // KEY_GENDER, KEY_BIRTHDAY and KEY_BIRTHPLACE constants the screen writes with.
            val mmkv = onboardingMmkv(context)
            val step = mmkv.decodeInt("step", 0)
            // Step 3 is the value written after the birthplace is confirmed, so reaching it alone
            // is enough to skip.
            if (step == 3) return true

            val gender = mmkv.decodeInt("gender", 0)
            // Gender is stored as 1 or 2 by the gender sheet, and the default 0 means unset; any
            // other value also counts as missing.
            val genderOk = gender in 1..2
            val birthdayOk = !mmkv.decodeString("birthday", null).isNullOrBlank()
            val birthplaceOk = !mmkv.decodeString("birthplace", null).isNullOrBlank()
            // All three values must be present, e.g. gender 1 and a birthday but a blank
            // birthplace gives false.
            return genderOk && birthdayOk && birthplaceOk
        }

        /**
         * 用户资料守卫：
         * - gender 已选择（1 或 2）
         * - birthday 已填写
         * - birthplace 已填写
         */
        fun shouldSkipOnboardingByUserInfo(userProfile: UserProfile?): Boolean {
            // The nullable-Int range check is false for a null profile or a null gender, and the
            // two string checks are false for null, so a null profile never skips.
            val genderOk = userProfile?.gender in 1..2
            val birthdayOk = !userProfile?.birthday.isNullOrBlank()
            val birthplaceOk = !userProfile?.birthplace.isNullOrBlank()
            return genderOk && birthdayOk && birthplaceOk
        }

        /**
         * The core-ktx edit block applies the change asynchronously by default rather than
         * committing synchronously.
         */
        fun setOnboardingCompleted(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit { putBoolean(KEY_COMPLETED, true) }
        }

        fun clearOnboardingMmkv(context: Context) {
            // Wipes every key in the onboarding MMKV instance, including step, gender, birthday
            // and birthplace.
            onboardingMmkv(context).edit().clear().apply()
        }

        /**
         * Resets both stores; afterwards shouldSkipOnboardingByLocalState returns false, because
         * the flag, the step and the gender all read back as their defaults.
         */
        fun clearOnboardingCompleted(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit { clear() }
            clearOnboardingMmkv(context)
        }

        fun saveOnboardingProfile(context: Context) {
            // 当前不写入任何引导资料。
        }
    }

    /**
     * Draws edge-to-edge with transparent, hidden system bars that reappear temporarily on a
     * swipe, and uses a black window background behind the content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        window.setBackgroundDrawableResource(android.R.color.black)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.statusBars())
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Wires the update flow around the onboarding screen; the effects below are keyed so each
     * restarts only when its key changes.
     */
    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // Built once per composition; an empty list makes OnboardingScreen skip the video entirely
        // and call onEnter after 2 seconds.
        val videos = remember {
            getOnboardingVideoUrls(context)
        }
        val debugReplayOnboarding = remember {
            intent.getBooleanExtra(EXTRA_DEBUG_REPLAY_ONBOARDING, false)
            false
        }
        // Both services are fetched through getInstance and remembered per context, so
        // recompositions reuse the same objects.
        val versionService = remember(context) { VersionService.getInstance(context) }
        val inAppUpdateManager = remember(context) { InAppUpdateManager.getInstance(context) }
        val updateState = inAppUpdateManager.uiState.collectAsState()

        // On first composition, a pending optional update recorded by VersionService, if any, is
        // activated as a non-forced update.
        LaunchedEffect(versionService) {
            versionService.consumePendingOptionalUpdate()?.let { version ->
                inAppUpdateManager.activateUpdate(version, isForceUpdate = false)
            }
        }

        // Re-runs whenever the update phase changes, and acts only on InstallReady with a non-zero
        // token; the token is consumed before the install action is triggered, and 0 is treated as
        // having nothing to launch.
        LaunchedEffect(updateState.value?.phase) {
            val state = updateState.value ?: return@LaunchedEffect
            val readyPhase = state.phase as? InAppUpdatePhase.InstallReady ?: return@LaunchedEffect
            if (readyPhase.autoLaunchToken == 0L) return@LaunchedEffect
            inAppUpdateManager.consumeAutoLaunchToken()
            inAppUpdateManager.onPrimaryAction(this@OnboardingActivity)
        }

        // repeatOnLifecycle runs the block every time the lifecycle reaches RESUMED and cancels it
        // when it drops below, so onHostResumed is called on each resume.
        LaunchedEffect(lifecycleOwner, inAppUpdateManager) {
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
            // Navigation happens inside the same callback that OnboardingScreen invokes after
            // restore or when the video completes.
            enterMainToChatbotTab()
        }

        // The dialog is shown whenever the manager exposes a non-null state. For forced updates
        // both dismiss and cancel do nothing, so the dialog stays up.
        updateState.value?.let { state ->
            VersionUpdateDialog(
                visible = true,
                updateContent = state.platformVersion.updateContent,
                isForceUpdate = state.isForceUpdate,
                phase = state.phase,
                onUpdate = { inAppUpdateManager.onPrimaryAction(this@OnboardingActivity) },
                onDismiss = {
                    if (!state.isForceUpdate) {
                        inAppUpdateManager.dismissUpdate()
                    }
                },
                onCancelClick = {
                    if (!state.isForceUpdate) {
                        // Cancel records the version as ignored in VersionService before hiding
                        // the dialog; a plain dismiss only hides it.
                        versionService.ignoreVersion(state.platformVersion.version)
                        inAppUpdateManager.dismissUpdate()
                    }
                }
            )
        }
    }

    private fun enterMainToChatbotTab() {
        // Routes through ARouter to the main page with homeSelectedTab 1, and clears the task so
        // Back from the main page cannot return to onboarding.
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
        if (resId == 0) {
            LogUtil.e("OnboardingActivity", "onboarding video missing: res/raw/res_1.mp4 not found")
            return emptyList()
        }
        return listOf("android.resource://${context.packageName}/$resId")
    }
}

/**
 * Video positions in milliseconds that drive the overlay: welcome text before 1000, activate text
 * from 1000, gender sheet node at 2000, birthday node at 4000 and birthplace node at 8000.
 */
private const val ONBOARD_MS_ACTIVATE_START = 1000L
private const val ONBOARD_MS_TIMELINE_FIRST_START = 2000L
private const val ONBOARD_MS_BIRTHDAY_SHEET_AT = 4000L
private const val ONBOARD_MS_BIRTHPLACE_SHEET_AT = 8000L
private val OnboardingOverlayTopPadding = 70.84.dp
private val OnboardingWelcomeBrandBlue = ColorPalette.onboardingBrand4894FF
private val OnboardingGenderWheelHighlightRadiusDp = 40.dp

/**
 * Wait between seeking to a node and opening its sheet, and the wait after closing a sheet via
 * Back before seeking to the previous node.
 */
private const val OnboardingInitialSheetDelayMs = 300L
private const val OnboardingSheetReshowDelayMs = 280L
private val OnboardingGenderSheetHeightDp = 357.dp

private const val PREFS_NAME_ONBOARDING = "onboarding"
/**
 * MMKV ID shared with the companion helpers through onboardingMmkv; it is a different store from
 * the SharedPreferences file of the same name.
 */
private const val MMKV_ID_ONBOARDING = "onboarding"
private const val KEY_STEP = "step"
private const val KEY_GENDER = "gender"
private const val KEY_BIRTHDAY = "birthday"
private const val KEY_BIRTHPLACE = "birthplace"
/**
 * Integer keys for View.setTag/getTag, used to keep per-view objects on the VideoView across
 * recompositions.
 */
private const val VIEW_TAG_ONBOARDING_VIDEO_HOLDER = 1313819441
private const val VIEW_TAG_VIDEO_URI = 1313819442

/**
 * Opens the onboarding MMKV instance in single-process mode on each call instead of caching a
 * reference.
 */
private fun onboardingMmkv(context: Context): MMKV =
    MMKV.mmkvWithID(MMKV_ID_ONBOARDING, MMKV.SINGLE_PROCESS_MODE)

/**
 * With no view, the callback runs at once with the target. Otherwise playback is paused and the
 * view seeks, and the callback is posted to the view's queue so it runs on the UI thread after the
 * current work, not inside this call. The Long is truncated to Int, which is safe for node values
 * up to 8000.
 */
internal fun seekVideoToOnboardingNode(videoView: VideoView?, targetMs: Long, onOverlaySynced: (Long) -> Unit) {
    if (videoView == null) {
        onOverlaySynced(targetMs)
        return
    }
    videoView.pause()
    videoView.seekTo(targetMs.toInt())
    // seek 后再同步文案/弹窗
    videoView.post { onOverlaySynced(targetMs) }
}

@Composable
private fun OnboardingVideoPlayer(
    videoUrl: String,
    runtime: OnboardingVideoRuntimeHolder,
    videoViewState: MutableState<VideoView?>
) {
    // The factory creates the VideoView once, while update runs again on later recompositions. The
    // holder stored in the view tag survives those calls, so listeners are attached once and the
    // URI is rebound only when it changes. Publishing the view into videoViewState starts the
    // effects keyed on it.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            VideoView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        },
        update = { videoView ->
            videoViewState.value = videoView
            val holder = videoView.getTag(VIEW_TAG_ONBOARDING_VIDEO_HOLDER) as? OnboardingVideoHolder
                ?: OnboardingVideoHolder(videoView).also {
                    videoView.setTag(VIEW_TAG_ONBOARDING_VIDEO_HOLDER, it)
                }
            holder.updateRuntime(runtime)
            holder.attachListenersOnceIfNeeded()
            holder.bindVideoUriIfChanged(videoUrl)
        }
    )
}

private fun loadOnboardingRestoreState(context: Context): OnboardingRestoreState {
    val mmkv = onboardingMmkv(context)
    val hasGender = mmkv.decodeInt(KEY_GENDER, 0).let { it in 1..2 }
    val birthdayVal = mmkv.decodeString(KEY_BIRTHDAY, null)
    val hasBirthday = !birthdayVal.isNullOrBlank()
    val birthplaceVal = mmkv.decodeString(KEY_BIRTHPLACE, null)
    val hasBirthplace = !birthplaceVal.isNullOrBlank()

    // 根据已填写的资料推断 step，MMKV 中无 step 时写入
    val inferredStep = if (!hasGender) 0 else if (!hasBirthday) 1 else if (!hasBirthplace) 2 else 3
    val step = mmkv.decodeInt(KEY_STEP, inferredStep)
    if (!mmkv.containsKey(KEY_STEP)) {
        mmkv.encode(KEY_STEP, inferredStep)
    }
    return OnboardingRestoreState(hasGender, hasBirthday, hasBirthplace, step)
}

/**
 * Takes the date part before the first space, splits it on '-' and reads month and day; e.g.
 * "1990-03-25 08:00" gives month 3, day 25 and returns 1. Non-numeric parts or a month outside
 * 1..12 return null. Days are not checked against month length, so "2000-02-30" returns 12.
 */
fun calculateZodiacFromBirthday(birthday: String): Int? {
    val parts = birthday.split(" ")[0].split("-")
    val month = parts.getOrNull(1)?.toIntOrNull() ?: return null
    val day = parts.getOrNull(2)?.toIntOrNull() ?: return null

    return when {
        (month == 3 && day >= 21) || (month == 4 && day <= 19) -> 1  // 白羊座
        (month == 4 && day >= 20) || (month == 5 && day <= 20) -> 2  // 金牛座
        (month == 5 && day >= 21) || (month == 6 && day <= 21) -> 3  // 双子座
        (month == 6 && day >= 22) || (month == 7 && day <= 22) -> 4  // 巨蟹座
        (month == 7 && day >= 23) || (month == 8 && day <= 22) -> 5  // 狮子座
        (month == 8 && day >= 23) || (month == 9 && day <= 22) -> 6  // 处女座
        (month == 9 && day >= 23) || (month == 10 && day <= 23) -> 7 // 天秤座
        (month == 10 && day >= 24) || (month == 11 && day <= 22) -> 8 // 天蝎座
        (month == 11 && day >= 23) || (month == 12 && day <= 21) -> 9 // 射手座
        (month == 12 && day >= 22) || (month == 1 && day <= 19) -> 10 // 摩羯座
        (month == 1 && day >= 20) || (month == 2 && day <= 18) -> 11  // 水瓶座
        (month == 2 && day >= 19) || (month == 3 && day <= 20) -> 12  // 双鱼座
        else -> null
    }
}

/**
 * Plays the first URL and overlays timeline text and the three pickers on it; onEnter is called
 * when restore finds all three values, or through the runtime holder's onEnterMain callback.
 */
@Composable
fun OnboardingScreen(
    videoUrls: List<String>,
    forceReplayFromStart: Boolean,
    onEnter: () -> Unit
) {
    val context = LocalContext.current
    // Effects and holder lambdas outlive single compositions, so they call onEnter through this
    // wrapper to always reach the latest lambda.
    val onEnterUpdated by rememberUpdatedState(onEnter)

    // No video means no pickers at all: the screen waits 2 s and then enters directly.
    if (videoUrls.isEmpty()) {
        LaunchedEffect(Unit) {
            kotlinx.coroutines.delay(2000)
            onEnter.invoke()
        }
        return
    }

    val userProfile = remember { mutableStateOf<UserProfile?>(null) }
    val restoreState = remember { mutableStateOf<OnboardingRestoreState?>(null) }
    val scope = rememberCoroutineScope()
    val profileApi = remember { HttpRequest.create(ProfileApi::class.java) }
    val talentApi = remember { HttpRequest.create(TalentApi::class.java) }
    val hasGender = remember { mutableStateOf(false) }
    val hasBirthday = remember { mutableStateOf(false) }
    val hasBirthplace = remember { mutableStateOf(false) }
    val genderVal = remember { mutableStateOf<Int?>(null) }
    val birthdayVal = remember { mutableStateOf<String?>(null) }
    val birthplaceVal = remember { mutableStateOf<String?>(null) }

    // 拉取用户资料
    LaunchedEffect(Unit) {
        val response = runCatching { profileApi.getProfile() }.getOrNull()
        val profile = if (response?.isSuccess == true) {
            response.data
        } else {
            null
        }
        userProfile.value = profile
        // replay 视为全部未填
        restoreState.value = if (forceReplayFromStart) {
            OnboardingRestoreState(false, false, false, 0)
        } else {
            val gender = profile?.gender
            val hasGenderNow = gender != null && gender in 1..2
            val hasBirthdayNow = !profile?.birthday.isNullOrBlank()
            val hasBirthplaceNow = !profile?.birthplace.isNullOrBlank()
            // E.g. gender 2, a birthday and a blank birthplace give step 2; only the three has*
            // flags are read later in the shown code.
            val inferredStep = if (!hasGenderNow) 0 else if (!hasBirthdayNow) 1 else if (!hasBirthplaceNow) 2 else 3
            OnboardingRestoreState(hasGenderNow, hasBirthdayNow, hasBirthplaceNow, inferredStep)
        }
    }

    // Copies the restore flags and profile values into the state that the timeline, frame loop and
    // sheets read; it runs once a restore state exists.
    LaunchedEffect(restoreState.value, userProfile.value) {
        if (restoreState.value != null) {
            hasGender.value = restoreState.value!!.hasGender
            hasBirthday.value = restoreState.value!!.hasBirthday
            hasBirthplace.value = restoreState.value!!.hasBirthplace
            genderVal.value = userProfile.value?.gender
            birthdayVal.value = userProfile.value?.birthday
            birthplaceVal.value = userProfile.value?.birthplace
        }
    }

    // Guards the restore seek so it runs once even though its effect can restart when the view or
    // prepared flag changes.
    val didApplyRestore = remember { mutableStateOf(false) }
    val showGenderSheet = remember { mutableStateOf(false) }
    val showBirthdaySheet = remember { mutableStateOf(false) }
    val showBirthplaceSheet = remember { mutableStateOf(false) }
    // Set when a sheet is about to open, so the frame loop does not trigger the same node again
    // while the video passes it.
    val genderSheetAlreadyShown = remember { mutableStateOf(false) }
    val birthdaySheetAlreadyShown = remember { mutableStateOf(false) }
    val birthplaceSheetAlreadyShown = remember { mutableStateOf(false) }
    val showEnergyCalibration = remember { mutableStateOf(false) }
    // Last known video position, written by the frame loop, by seek callbacks and by sheet
    // confirms; the overlay timeline falls back to it.
    val timelineElapsedFallbackMs = remember { mutableStateOf(0L) }
    // 非 null 时：该时间轴节点立即生效
    val timelineAfterSeekMs = remember { mutableStateOf<Long?>(null) }
    // Used only for the timing log after the birthplace confirm.
    val onboardingStartMs = remember { System.currentTimeMillis() }
    val birthplaceSheetShownAtMs = remember { mutableStateOf<Long?>(null) }
    val videoPrepared = remember { mutableStateOf(false) }
    val videoDurationMs = remember { mutableStateOf(0) }
    val videoRuntime = remember { OnboardingVideoRuntimeHolder() }
    val videoViewRef = remember { mutableStateOf<VideoView?>(null) }

    // Stops playback and releases the URI when the screen leaves composition.
    DisposableEffect(key1 = Unit) {
        onDispose {
            videoViewRef.value?.apply { stopPlayback(); setVideoURI(null) }
        }
    }

    NookclientTheme {
        // Reassigned on every recomposition so the listeners attached once by the holder always
        // read and write the current state objects.
        videoRuntime.restore = restoreState.value
        videoRuntime.getDidApply = { didApplyRestore.value }
        videoRuntime.setDidApply = { didApplyRestore.value = it }
        videoRuntime.setVideoPrepared = { videoPrepared.value = it }
        videoRuntime.setVideoDurationMs = { videoDurationMs.value = it }
        // The holder gets hasBirthplace as its condition together with onEnterMain, tying entry to
        // the main screen to the birthplace being known.
        videoRuntime.getShouldEnterMainOnVideoComplete = { hasBirthplace.value }
        videoRuntime.onEnterMain = { onEnterUpdated() }
        videoRuntime.setShowBirthdaySheet = { showBirthdaySheet.value = it }
        videoRuntime.setShowBirthplaceSheet = { showBirthplaceSheet.value = it }

        val onboardingWelcomeTitlePrefix = stringResource(R.string.onboarding_welcome_title_prefix)
        val onboardingWelcomeTitleBrand = stringResource(R.string.onboarding_welcome_title_brand)
        val onboardingWelcomeMainText = remember(onboardingWelcomeTitlePrefix, onboardingWelcomeTitleBrand) {
            buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                    append(onboardingWelcomeTitlePrefix)
                }
                withStyle(
                    SpanStyle(
                        color = OnboardingWelcomeBrandBlue,
                        fontWeight = FontWeight.SemiBold
                    )
                ) {
                    append(onboardingWelcomeTitleBrand)
                }
            }
        }
        val onboardingWelcomeSubText = stringResource(R.string.onboarding_welcome_subtitle)
        val onboardingActivateTitle = stringResource(R.string.onboarding_activate_title)
        val onboardingActivateSubtitle = stringResource(R.string.onboarding_activate_subtitle)
        val onboardingTimelineTitle = stringResource(R.string.onboarding_timeline_title)
        val onboardingTimelineSubtitleFirst = stringResource(R.string.onboarding_timeline_subtitle_first)
        val onboardingTimelineSubtitleSecond = stringResource(R.string.onboarding_timeline_subtitle_second)
        val onboardingBirthplaceTitle = stringResource(R.string.onboarding_birthplace_title)
        val onboardingBirthplaceSubtitle = stringResource(R.string.onboarding_environment_subtitle)
        val onboardingEnergyCalibrationTitle = stringResource(R.string.onboarding_energy_calibration_title)
        val onboardingEnergyCalibrationSubtitle = stringResource(R.string.onboarding_energy_calibration_subtitle)
        val onboardingSegmentBack = stringResource(R.string.onboarding_segment_back)
        val onboardingGenderTitle = stringResource(R.string.onboarding_gender_title)
        val onboardingGenderSubtitle = stringResource(R.string.onboarding_gender_subtitle)
        val onboardingBirthdayTitle = stringResource(R.string.onboarding_birthday_title)
        val onboardingBirthdaySubtitle = stringResource(R.string.onboarding_birthday_subtitle)
        val onboardingBirthplaceSheetTitle = stringResource(R.string.onboarding_birthplace_title)
        val onboardingBirthplaceSheetSubtitle = stringResource(R.string.onboarding_birthplace_subtitle)

        // The frame loop is keyed only on the VideoView, so it reads the current back-navigation
        // override through this wrapper.
        val timelineAfterSeekUpdated by rememberUpdatedState(timelineAfterSeekMs.value)

        Box(modifier = Modifier.fillMaxSize()) {
            OnboardingVideoPlayer(
                videoUrl = videoUrls[0],
                runtime = videoRuntime,
                videoViewState = videoViewRef,
            )

            val afterSeek = timelineAfterSeekMs.value
            // A pending Back seek wins; otherwise an open sheet pins the timeline to its node, and
            // only with no sheet open does the playback position decide.
            var timelineMs = afterSeek ?: when {
                showGenderSheet.value -> ONBOARD_MS_TIMELINE_FIRST_START
                showBirthdaySheet.value -> ONBOARD_MS_BIRTHDAY_SHEET_AT
                showBirthplaceSheet.value -> ONBOARD_MS_BIRTHPLACE_SHEET_AT
                else -> timelineElapsedFallbackMs.value
            }

            // 按已进行到的步骤给时间轴取下限，取 max 统一时间轴
            val wallGateFloor = when {
                hasBirthplace.value -> ONBOARD_MS_BIRTHPLACE_SHEET_AT
                hasBirthday.value -> ONBOARD_MS_BIRTHDAY_SHEET_AT
                showBirthplaceSheet.value || birthplaceSheetAlreadyShown.value -> ONBOARD_MS_BIRTHPLACE_SHEET_AT
                showBirthdaySheet.value || birthdaySheetAlreadyShown.value -> ONBOARD_MS_BIRTHDAY_SHEET_AT
                showGenderSheet.value || genderSheetAlreadyShown.value || hasGender.value ->
                    ONBOARD_MS_TIMELINE_FIRST_START
                else -> 0L
            }
            // The floor is skipped during a Back seek so the overlay can show the earlier node it
            // is moving to.
            if (afterSeek == null) {
                timelineMs = maxOf(timelineMs, wallGateFloor)
            }
            val calibrating = showEnergyCalibration.value
            // Windows: welcome [0,1000); activate [1000,2000), and also exactly 2000 once the
            // gender sheet has appeared; first timeline text 2000..3000 only before that sheet;
            // second timeline text 3001..4000; birthplace text above 4000 once a birthday exists.
            // E.g. the birthday sheet open pins 4000, so the second timeline text shows.
            val showWelcome = !calibrating && timelineMs in 0L until ONBOARD_MS_ACTIVATE_START
            val showActivateOneTwoSeconds = !calibrating && (
                timelineMs in 1000L until 2000L ||
                    (timelineMs in 1000L..2000L && (showGenderSheet.value || genderSheetAlreadyShown.value))
                )
            // 性别弹窗出现过后不再显示首段时间轴文案
            val showTimelineFirstReveal = !calibrating && !showGenderSheet.value &&
                !genderSheetAlreadyShown.value && timelineMs in 2000L..3000L
            val showTimelinePostBirthday = !calibrating && timelineMs in 3001L..4000L
            val showBirthplacePastBirthdaySnapshot = !calibrating && timelineMs > 4000L && hasBirthday.value

            // Every text block stays composed at the same top position and is toggled by alpha, so
            // exactly one is visible for a given timelineMs and layout never shifts.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 24.dp, top = OnboardingOverlayTopPadding, end = 24.dp)
                    .fillMaxWidth()
                    .alpha(if (showWelcome) 1f else 0f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = onboardingWelcomeMainText,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = onboardingWelcomeSubText,
                    color = ColorPalette.planSubtitle,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
            }
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 24.dp, top = OnboardingOverlayTopPadding, end = 24.dp)
                    .fillMaxWidth()
                    .alpha(if (showActivateOneTwoSeconds) 1f else 0f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = onboardingActivateTitle,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = onboardingActivateSubtitle,
                    color = ColorPalette.planSubtitle,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                    lineHeight = 20.sp,
                )
            }
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 24.dp, top = OnboardingOverlayTopPadding, end = 24.dp)
                    .fillMaxWidth()
                    .alpha(if (showTimelineFirstReveal) 1f else 0f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = onboardingTimelineTitle,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = onboardingTimelineSubtitleFirst,
                    color = ColorPalette.planSubtitle,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                    lineHeight = 20.sp,
                )
            }
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 24.dp, top = OnboardingOverlayTopPadding, end = 24.dp)
                    .fillMaxWidth()
                    .alpha(if (showTimelinePostBirthday) 1f else 0f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = onboardingTimelineTitle,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = onboardingTimelineSubtitleSecond,
                    color = ColorPalette.planSubtitle,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                    lineHeight = 20.sp,
                )
            }
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 24.dp, top = OnboardingOverlayTopPadding, end = 24.dp)
                    .fillMaxWidth()
                    .alpha(if (showBirthplacePastBirthdaySnapshot) 1f else 0f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = onboardingBirthplaceTitle,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = onboardingBirthplaceSubtitle,
                    color = ColorPalette.planSubtitle,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
            }
            // Shown after the birthplace confirm; the calibrating checks above hide all other
            // blocks while it is on.
            if (showEnergyCalibration.value) {
                Column(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(start = 24.dp, top = OnboardingOverlayTopPadding, end = 24.dp)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = onboardingEnergyCalibrationTitle,
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = onboardingEnergyCalibrationSubtitle,
                        color = ColorPalette.planSubtitle,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            if (hasBirthplace.value) {
                // Uses the real position rather than timelineMs, with the same progress floor
                // applied.
                val realElapsed = maxOf(timelineElapsedFallbackMs.value, wallGateFloor)
                // 进度从 80% 起，随视频播放填满至 100%
                val targetProgress = if (videoDurationMs.value > 0) {
                    (realElapsed.toFloat() / videoDurationMs.value * 0.2f + 0.8f).coerceIn(0.8f, 1f)
                } else {
                    0.8f
                }
                LinearProgressIndicator(
                    progress = { targetProgress },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 40.dp)
                        .padding(bottom = 22.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = OnboardingWelcomeBrandBlue,
                    trackColor = Color.White.copy(alpha = 0.25f),
                )
            }

            // 视频就绪后按已填写的资料跳到对应节点
            LaunchedEffect(restoreState.value, videoViewRef.value, videoPrepared.value) {
                val restore = restoreState.value ?: return@LaunchedEffect
                val videoView = videoViewRef.value ?: return@LaunchedEffect
                if (!videoPrepared.value || didApplyRestore.value) return@LaunchedEffect
                didApplyRestore.value = true
                when {
                    restore.hasGender && restore.hasBirthday && restore.hasBirthplace -> onEnterUpdated()
                    restore.hasGender && restore.hasBirthday -> {
                        // The sheet is marked as shown before seeking so the frame loop does not
                        // open it a second time; after the seek it opens at once, without the 300
                        // ms delay.
                        birthplaceSheetAlreadyShown.value = true
                        seekVideoToOnboardingNode(videoView, ONBOARD_MS_BIRTHPLACE_SHEET_AT) { positionMs ->
                            timelineElapsedFallbackMs.value = positionMs
                            showBirthplaceSheet.value = true
                        }
                    }
                    restore.hasGender -> {
                        birthdaySheetAlreadyShown.value = true
                        seekVideoToOnboardingNode(videoView, ONBOARD_MS_BIRTHDAY_SHEET_AT) { positionMs ->
                            timelineElapsedFallbackMs.value = positionMs
                            showBirthdaySheet.value = true
                        }
                    }
                }
            }

            // 逐帧同步播放进度，到达节点时暂停并弹出对应选择
            LaunchedEffect(videoViewRef.value) {
                // Polls once per frame. It does nothing while a Back seek is pending or the video
                // is paused, and the sheets keep it paused because the seek helper pauses before
                // every sheet opens.
                val videoView = videoViewRef.value ?: return@LaunchedEffect
                while (true) {
                    withFrameMillis { }
                    if (timelineAfterSeekUpdated != null || !videoView.isPlaying) continue
                    val positionMs = videoView.currentPosition.toLong()
                    timelineElapsedFallbackMs.value = positionMs
                    // Each branch requires the previous value, so nodes fire in order. The video
                    // is seeked back exactly to the node because the position read can overshoot
                    // by up to a frame, and the sheet opens 300 ms after the seek callback.
                    if (!hasGender.value && !genderSheetAlreadyShown.value &&
                        positionMs >= ONBOARD_MS_TIMELINE_FIRST_START
                    ) {
                        genderSheetAlreadyShown.value = true
                        seekVideoToOnboardingNode(videoView, ONBOARD_MS_TIMELINE_FIRST_START) { syncedMs ->
                            timelineElapsedFallbackMs.value = syncedMs
                            scope.launch {
                                delay(OnboardingInitialSheetDelayMs)
                                showGenderSheet.value = true
                            }
                        }
                    } else if (hasGender.value && !hasBirthday.value && !birthdaySheetAlreadyShown.value &&
                        positionMs >= ONBOARD_MS_BIRTHDAY_SHEET_AT
                    ) {
                        birthdaySheetAlreadyShown.value = true
                        seekVideoToOnboardingNode(videoView, ONBOARD_MS_BIRTHDAY_SHEET_AT) { syncedMs ->
                            timelineElapsedFallbackMs.value = syncedMs
                            scope.launch {
                                delay(OnboardingInitialSheetDelayMs)
                                showBirthdaySheet.value = true
                            }
                        }
                    } else if (hasBirthday.value && !hasBirthplace.value && !birthplaceSheetAlreadyShown.value &&
                        positionMs >= ONBOARD_MS_BIRTHPLACE_SHEET_AT
                    ) {
                        birthplaceSheetAlreadyShown.value = true
                        seekVideoToOnboardingNode(videoView, ONBOARD_MS_BIRTHPLACE_SHEET_AT) { syncedMs ->
                            timelineElapsedFallbackMs.value = syncedMs
                            scope.launch {
                                delay(OnboardingInitialSheetDelayMs)
                                showBirthplaceSheet.value = true
                            }
                        }
                    }
                }
            }

            // Records when the birthplace sheet opened, for the timing log in its confirm handler.
            LaunchedEffect(showBirthplaceSheet.value) {
                if (showBirthplaceSheet.value) {
                    birthplaceSheetShownAtMs.value = System.currentTimeMillis()
                }
            }

            // 1. 性别选择 BottomSheet
            if (showGenderSheet.value) {
                // onDismiss is a no-op, so the sheet closes only through a confirm that succeeds.
                MultiColumnPickerBottomSheet(
                    visible = true,
                    title = onboardingGenderTitle,
                    columns = listOf(listOf("男", "女")),
                    initialSelection = listOf(0),
                    loopEnabled = listOf(false),
                    subtitleText = onboardingGenderSubtitle,
                    style = PickerSheetStyle.Onboarding,
                    fixedContentHeight = OnboardingGenderSheetHeightDp,
                    onDismiss = { },
                    onConfirm = { selectedIndices ->
                        val genderNum = if (selectedIndices.getOrNull(0) == 1) 2 else 1
                        scope.launch {
                            val resp = runCatching { profileApi.updateProfile(mapOf("gender" to genderNum)) }.getOrNull()
                            // On failure nothing is saved and the sheet stays open with the video
                            // paused, so the user can confirm again.
                            if (resp == null || !resp.isSuccess) {
                                LogUtil.e("OnboardingActivity", "updateProfile gender failed")
                                return@launch
                            }
                            // Local cache and step are written only after the server accepted the
                            // value.
                            onboardingMmkv(context).encode(KEY_GENDER, genderNum)
                            onboardingMmkv(context).encode(KEY_STEP, 1)
                            genderVal.value = genderNum
                            hasGender.value = true
                            genderSheetAlreadyShown.value = true
                            showGenderSheet.value = false
                            // Resets the fallback to the node and resumes playback from the paused
                            // position so the loop can reach the birthday node.
                            timelineElapsedFallbackMs.value = ONBOARD_MS_TIMELINE_FIRST_START
                            videoViewRef.value?.start()
                        }
                    },
                    onboardingWheelHighlightCornerRadius = OnboardingGenderWheelHighlightRadiusDp,
                )
            }

            // 2. 生日选择 BottomSheet
            if (showBirthdaySheet.value) {
                // Prefills from the known birthday, with 2000 as the default year when none is
                // set.
                BirthdayPickerBottomSheet(
                    visible = true,
                    title = onboardingBirthdayTitle,
                    initialBirthday = birthdayVal.value,
                    defaultYear = 2000,
                    subtitleText = onboardingBirthdaySubtitle,
                    withTime = false,
                    style = PickerSheetStyle.Onboarding,
                    fixedContentHeight = birthdayPickerSheetContentHeightDp,
                    onLeadingBack = {
                        scope.launch {
                            // Back: hide this sheet and clear its shown flag so the birthday node
                            // can fire again. After the reshow delay the override pins the overlay
                            // at 2000 while seeking, and the callback clears it and reopens the
                            // gender sheet. hasGender stays true.
                            showBirthdaySheet.value = false
                            birthdaySheetAlreadyShown.value = false
                            delay(OnboardingSheetReshowDelayMs)
                            timelineAfterSeekMs.value = ONBOARD_MS_TIMELINE_FIRST_START
                            seekVideoToOnboardingNode(videoViewRef.value, ONBOARD_MS_TIMELINE_FIRST_START) { positionMs ->
                                timelineElapsedFallbackMs.value = positionMs
                                timelineAfterSeekMs.value = null
                                showGenderSheet.value = true
                            }
                        }
                    },
                    leadingBackContentDescription = onboardingSegmentBack,
                    onDismiss = { },
                    onConfirm = { birthday ->
                        scope.launch {
                            // The birthday string is sent exactly as the picker returns it; on
                            // failure the sheet stays open.
                            val resp = runCatching { profileApi.updateProfile(mapOf("birthday" to birthday)) }.getOrNull()
                            if (resp == null || !resp.isSuccess) {
                                LogUtil.e("OnboardingActivity", "updateProfile birthday failed")
                                return@launch
                            }
                            // Step 2 is written after the server accepted the birthday.
                            onboardingMmkv(context).encode(KEY_BIRTHDAY, birthday)
                            onboardingMmkv(context).encode(KEY_STEP, 2)
                            birthdayVal.value = birthday
                            hasBirthday.value = true
                            birthdaySheetAlreadyShown.value = true
                            showBirthdaySheet.value = false
                            timelineElapsedFallbackMs.value = ONBOARD_MS_BIRTHDAY_SHEET_AT
                            videoViewRef.value?.start()
                        }
                    },
                )
            }

            // 3. 出生地选择 BottomSheet
            if (showBirthplaceSheet.value) {
                // Prefills from the known birthplace and follows the same Back pattern, returning
                // to the birthday node at 4000.
                ThreeLevelRegionBottomSheet(
                    visible = true,
                    title = onboardingBirthplaceSheetTitle,
                    subtitleText = onboardingBirthplaceSheetSubtitle,
                    initialAddress = birthplaceVal.value,
                    style = PickerSheetStyle.Onboarding,
                    onLeadingBack = {
                        scope.launch {
                            showBirthplaceSheet.value = false
                            birthplaceSheetAlreadyShown.value = false
                            delay(OnboardingSheetReshowDelayMs)
                            timelineAfterSeekMs.value = ONBOARD_MS_BIRTHDAY_SHEET_AT
                            seekVideoToOnboardingNode(videoViewRef.value, ONBOARD_MS_BIRTHDAY_SHEET_AT) { positionMs ->
                                timelineElapsedFallbackMs.value = positionMs
                                timelineAfterSeekMs.value = null
                                showBirthdaySheet.value = true
                            }
                        }
                    },
                    leadingBackContentDescription = onboardingSegmentBack,
                    onDismiss = { },
                    onConfirm = { addr ->
                        Tracker.track("onboarding_init_to_aha", emptyMap())
                        scope.launch {
                            // The tracking event fires on every confirm tap, before any request. A
                            // failed address calculation aborts with the sheet still open, while a
                            // failed profile update is only logged and the flow continues.
                            val response = runCatching { talentApi.updateAddrAndCalculate(addr) }.getOrNull()
                            if (response == null || !response.isSuccess) {
                                LogUtil.e("OnboardingActivity", "updateAddrAndCalculate failed")
                                return@launch
                            }
                            val profileResp = runCatching { profileApi.updateProfile(mapOf("birthplace" to addr)) }.getOrNull()
                            if (profileResp == null || !profileResp.isSuccess) {
                                LogUtil.e("OnboardingActivity", "updateProfile birthplace failed")
                            }
                            // Step 3 here is what shouldSkipOnboardingByLocalState checks on later
                            // launches.
                            onboardingMmkv(context).encode(KEY_BIRTHPLACE, addr)
                            onboardingMmkv(context).encode(KEY_STEP, 3)
                            birthplaceVal.value = addr
                            hasBirthplace.value = true
                            birthplaceSheetAlreadyShown.value = true
                            showBirthplaceSheet.value = false
                            // Switches the overlay to the calibration text and enables the
                            // progress bar through hasBirthplace.
                            showEnergyCalibration.value = true
                            timelineElapsedFallbackMs.value = ONBOARD_MS_BIRTHPLACE_SHEET_AT
                            // Logs milliseconds since the screen was first composed and since the
                            // birthplace sheet opened; the latter is null if the sheet-open time
                            // was never recorded.
                            val now = System.currentTimeMillis()
                            val sinceSheetMs = birthplaceSheetShownAtMs.value?.let { now - it }
                            LogUtil.i(
                                "OnboardingActivity",
                                "birthplace confirmed, sinceStart=${now - onboardingStartMs}ms, sinceSheet=${sinceSheetMs}ms"
                            )
                            // Playback resumes from the birthplace node toward the end of the
                            // video.
                            videoViewRef.value?.start()
                        }
                    },
                    onboardingSheetHeightDp = onboardingRegionSheetHeightDp,
                    onboardingTitleToTabsSpacingDp = birthplaceRegionSheetTitleToTabsSpacingDp,
                )
            }
        }
    }
}

/**
 * Sends a first text message in TutorialMode over the application's WebSocket client and records
 * tutorial progress in a separate "nook_tutorial" MMKV store; it returns silently when the
 * application is not a NookApplication.
 */
fun sendTutorialQuery(context: Context) {
    val app = context.applicationContext as? NookApplication ?: return
    val wsClient = app.wsClient
    val userId = UserSessionManager.getUserId(context)
    // The message id is unique per millisecond because it is built from the current time.
    val msgId = "tutorial_${System.currentTimeMillis()}"
    val contentParts = listOf(ContentPart(type = "text", text = "开始新手教程"))
    val configJson = JsonObject().apply {
        addProperty("mode", "TutorialMode")
        addProperty("chatCount", 1)
    }
    wsClient.sendMessage(
        messageId = msgId,
        contentParts = contentParts,
        userId = userId.toString(),
        mode = "TutorialMode",
        metadataData = configJson,
    )
    // Marks on the application object that the tutorial was just started.
    app.tutorialJustTriggered = true
    val tutorialMmkv = MMKV.mmkvWithID("nook_tutorial", MMKV.SINGLE_PROCESS_MODE)
    // The stored chat count of 1 matches the chatCount sent in the message metadata.
    tutorialMmkv.encode("nook_tutorial_completed", false)
    tutorialMmkv.encode("questionnaire_address_confirmed", true)
    tutorialMmkv.encode("tutorial_chat_count", 1)
    LogUtil.i("OnboardingActivity", "sendTutorialQuery: sent tutorial message, msgId=$msgId")
}

/*
 * Hosts the main home screen: it turns MainUiState into a HomeViewModel, a TaskViewModel and a
 * ChatViewModel, applies each one-shot pending value (home tab, task date, NOOK composer text,
 * onboarding answers) once, and then reports it back through the matching callback. Rendering is
 * held back until the login state is known or a pending tab is set. The top bar selects tabs and,
 * on NOOK, opens a small popup menu. On the TASK tab the body adds quick-create layers on top: a
 * FAB, a menu, an input panel with voice input, and the pickers and permission dialogs. The draft
 * lives in MutableState holders that are remembered in that branch and passed to plain top-level
 * handlers, each of which stops a running recording before doing anything else. A reminder action
 * that is blocked by notification settings is parked and replayed later, either by the permission
 * result callback or by a resume observer.
 */
package com.lorvoro.nook_client.main

import androidx.compose.foundation.layout.imePadding
import com.lorvoro.nook_client.ui.components.PublisherCalendarBottomSheet
import com.lorvoro.nook_client.ui.components.TitleContentDialog
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDurationPickerBottomSheet
import com.lorvoro.nook_client.page.home.task.TaskReminderTimePickerBottomSheet
import com.lorvoro.nook_client.page.home.task.formatTaskReminderHourMinute
import com.lorvoro.nook_client.page.home.task.formatQuickCreateDurationMinutes
import com.lorvoro.nook_client.page.home.task.mapEstimatedDurationStringToQuickCreate
import com.lorvoro.nook_client.page.home.task.quickCreatePresetForPickedDate
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel
import com.lorvoro.nook_client.page.home.HomeTab
import com.lorvoro.nook_client.page.home.HomeViewModel
import com.lorvoro.nook_client.page.home.task.TaskViewModel
import com.lorvoro.nook_client.ui.theme.ColorPalette
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.voice.VoiceInputService
import com.lorvoro.nook_client.baselib.voice.VoiceInputServiceImpl
import com.lorvoro.nook_client.baselib.voice.engines.IFlytekASREngine
import com.lorvoro.nook_client.page.home.HomeScreen
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateBottomBarSlot
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDatePreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDurationPreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateFab
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateFabDefaults
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateReminderPreset
import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.text.TextRange
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.home.task.TaskNotificationPermission
import com.lorvoro.nook_client.page.home.task.clampTaskQuickCreateTitle
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateMenu
import com.lorvoro.nook_client.page.home.task.TaskReminderNotifGate
import com.lorvoro.nook_client.page.home.task.TaskReminderNotifGateDialog
import java.time.LocalDate
import android.content.res.Configuration
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateInputPanel
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateMiddleRow
import com.lorvoro.nook_client.page.home.task.toQuickCreateDueDate
import com.lorvoro.nook_client.ui.components.formatTaskQuickCreateCustomDateChip
import kotlinx.coroutines.CoroutineScope
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlinx.coroutines.launch
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.NookCircleProfileButton
import androidx.compose.foundation.layout.ColumnScope
import com.lorvoro.nook_client.ui.components.TitleContentDialogBodyText
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.lorvoro.nook_client.page.home.HomeUiState
import com.lorvoro.nook_client.baselib.voice.VoiceInputState

/**
 * Log tag holding the same text as MAIN_ROUTE_TAG, which is the tag the Log.d calls below pass.
 */
private const val TAG = "MainRoute"

/**
 * Outer height of the top-bar row; the tab row inside is TOP_BAR_CONTENT_HEIGHT_DP tall and
 * top-aligned, so at these values the last 8dp of the bar stay empty below the tabs.
 */
private val TOP_BAR_HEIGHT_DP = 48.dp
private val TOP_BAR_CONTENT_HEIGHT_DP = 40.dp
private val TOP_BAR_HORIZONTAL_PADDING_DP = 16.dp
/**
 * Gap that Arrangement.spacedBy places between neighbouring tab labels; the NOOK dropdown arrow is
 * drawn into this gap by offset rather than taking layout space of its own.
 */
private val TAB_SPACING_DP = 27.dp
/** 탭 하단~메뉴 상단 간격. */
private val NOOK_MENU_TOP_GAP_DP = 22.dp

/**
 * 메뉴 그림자 여백 보정 — 팝업 y offset 에서 이만큼 뺀다.
 */
private val NOOK_MENU_SHADOW_OVERFLOW_COMPENSATION_DP = 4.dp
/**
 * Height of the box that holds each tab label, so NOOK and the other tabs line up vertically
 * inside the 40dp content row.
 */
private val HOME_TAB_TEXT_CONTAINER_HEIGHT_DP = 28.dp

/**
 * NOOK 탭 텍스트와 드롭다운 화살표의 시각적 y 보정값.
 */
private val NOOK_TAB_TEXT_VISUAL_OFFSET_Y_DP: Dp = 1.dp

/**
 * Entry composable that only renames callbacks for MainScaffoldContent: onRequireLogin becomes the
 * top bar's profile-button action, and onPendingTaskSelectedDateHandled defaults to a no-op so
 * callers without a date to hand over may leave it out.
 */
@Composable
fun MainRoute(
    uiState: MainUiState,
    onRequireLogin: () -> Unit,
    onPendingHomeTabHandled: () -> Unit,
    onPendingNookComposerHandled: () -> Unit,
    onOnboardingAnswersHandled: () -> Unit,
    window: Window,
    onPendingTaskSelectedDateHandled: () -> Unit = {},
) {
    MainScaffoldContent(
        state = uiState,
        onPendingTaskSelectedDateConsumed = onPendingTaskSelectedDateHandled,
        onMyProfileClick = onRequireLogin,
        onPendingHomeTabConsumed = onPendingHomeTabHandled,
        onPendingNookComposerTextConsumed = onPendingNookComposerHandled,
        onPendingOnboardingAnswersConsumed = onOnboardingAnswersHandled,
        window = window
    )
}

private const val MAIN_ROUTE_TAG = "MainRoute"

/**
 * Turns MainUiState into view models and one-shot effects. Each pending value is applied once and
 * then reported back through its callback so the caller can clear it. An effect that cannot apply
 * its value yet returns without calling back, so it runs again when one of its keys changes.
 */
@Composable
private fun MainScaffoldContent(
    state: MainUiState,
    onPendingTaskSelectedDateConsumed: () -> Unit,
    onMyProfileClick: () -> Unit,
    onPendingHomeTabConsumed: () -> Unit,
    onPendingNookComposerTextConsumed: () -> Unit,
    onPendingOnboardingAnswersConsumed: () -> Unit,
    window: Window
) {
    val context = LocalContext.current
    // The cast is needed because TaskViewModel below is constructed with an Application, not a
    // plain Context.
    val application = context.applicationContext as Application

    // A plain remembered flag, not saved state, so the initial tab is applied once per composition
    // of this function; the initial-tab effect reads it but does not list it as a key.
    var hasAppliedInitialTab by remember { mutableStateOf(false) }
    // Content is held back until the login state is known, unless a pending tab already says where
    // to go; until then only a blank background Box is drawn.
    val shouldRenderContent = state.pendingHomeTabIndex != null || state.isLoginStateReady

    // Example: a pending index that maps to NOOK while logged out gives TASK; no pending index
    // while logged in gives NOOK; no pending index while logged out gives TASK.
    val initialHomeTab =
        // 1. 비로그인 상태에서도 특화된 페이지(NOOK)로 이동 시도한 경우 처리
        if (state.pendingHomeTabIndex != null) {
            val tab = HomeTab.fromIndex(state.pendingHomeTabIndex!!)
            if (tab == HomeTab.NOOK && !state.isLoggedIn) HomeTab.TASK else tab
        }
        // 2. 대기 중인 탭이 없다면 로그인 여부에 따른 디폴트 설정
        else if (state.isLoggedIn) HomeTab.NOOK
        else HomeTab.TASK

    // Keyed on shouldRenderContent: the view model is built the first time that flag turns true,
    // from initialHomeTab as it is at that moment, and becomes null again if the flag turns false.
    // It is held by remember rather than viewModel(), so it lives only as long as this
    // composition.
    val homeViewModel = remember(shouldRenderContent) {
        if (shouldRenderContent) HomeViewModel(initialSelectedTab = initialHomeTab) else null
    }

    // Keyed on the Application, which does not change, so one TaskViewModel is kept for the life
    // of this composition. ChatViewModel instead comes from the surrounding ViewModelStoreOwner
    // through viewModel().
    val taskViewModel = remember(application) { TaskViewModel(application) }
    val chatViewModel: ChatViewModel = viewModel()

    // Keyed on Unit, so it runs once. It makes the status bar transparent and asks for dark
    // status-bar icons (isAppearanceLightStatusBars = true). onDispose restores nothing, so these
    // window settings stay after this screen leaves composition.
    DisposableEffect(Unit) {
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        val insetsController = WindowInsetsControllerCompat(
            window,
            window.decorView
        )
        insetsController.isAppearanceLightStatusBars = true
        onDispose { }
    }

    // Early return before any state is collected or any effect below is registered, so none of the
    // pending-value effects run while content is held back.
    if (homeViewModel == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ColorPalette.background)
        )
        return
    }

    val homeState by homeViewModel.uiState.collectAsState()

    // 대기 중인 홈 탭 인덱스가 있으면 해당 탭으로 전환
    LaunchedEffect(state.pendingHomeTabIndex, state.isLoggedIn) {
        if (state.pendingHomeTabIndex != null) {
            val targetTab = HomeTab.fromIndex(state.pendingHomeTabIndex!!)
            val isLoggedIn = state.isLoggedIn
            Log.d(MAIN_ROUTE_TAG, "pendingHomeTab effect: pendingIndex=${state.pendingHomeTabIndex} targetTab=$targetTab isLoggedIn=$isLoggedIn")
            // A NOOK target while logged out returns without calling onPendingHomeTabConsumed. The
            // pending index therefore stays set, and the effect runs again once isLoggedIn becomes
            // true; meanwhile MainContent keeps the pager off NOOK.
            if (targetTab == HomeTab.NOOK && !state.isLoggedIn) return@LaunchedEffect

            // HomeViewModel의 탭 변경 로직 실행
            homeViewModel.selectTab(targetTab)
            // Consumed only after selectTab, so the index is cleared only once the switch has been
            // requested.
            onPendingHomeTabConsumed()
        }
    }

    // The selectedDate extra (yyyy-MM-dd) opens the task list on that day, once.
    LaunchedEffect(state.pendingTaskSelectedDate) {
        // Keyed only on the date: after the callback clears it, the effect restarts with null and
        // returns here.
        val date = state.pendingTaskSelectedDate ?: return@LaunchedEffect
        taskViewModel.refreshWithSelectedDate(date)
        onPendingTaskSelectedDateConsumed()
    }

    // 로그인 상태가 준비되면 초기 홈 탭을 한 번 적용
    LaunchedEffect(state.isLoginStateReady, state.isLoggedIn, state.pendingHomeTabIndex) {
        val isReady = state.isLoginStateReady
        val isLoggedIn = state.isLoggedIn
        val pending = state.pendingHomeTabIndex
        val applied = hasAppliedInitialTab
        Log.d(MAIN_ROUTE_TAG, "initialTab effect: ready=$isReady loggedIn=$isLoggedIn pending=$pending applied=$applied")

        // Example: ready=true, loggedIn=true, pending=null, applied=false selects NOOK and sets
        // the flag. A later logout reruns the effect, but the flag stops it from choosing a tab
        // again.
        if (state.isLoginStateReady && !hasAppliedInitialTab) {
            if (state.pendingHomeTabIndex != null) {
                // pending 탭이 있으면 initialTab 적용은 건너뛰고 플래그만 세팅 (pendingHomeTab LaunchedEffect에서 처리하도록 함)
                hasAppliedInitialTab = true
                return@LaunchedEffect
            }

            // 현재 로그인 상태에 따른 기본 탭 결정 (로그인: NOOK, 비로그인: TASK)
            val tab = if (state.isLoggedIn) HomeTab.NOOK else HomeTab.TASK
            Log.d(MAIN_ROUTE_TAG, "apply initial home tab: $tab")
            // homeViewModel was already built with initialHomeTab, so when nothing changed between
            // construction and this point, this selects the tab it already has.
            homeViewModel.selectTab(tab)
            hasAppliedInitialTab = true
        }
    }

    // NOOK(챗봇) 입력 텍스트가 전달되면 자동 전송
    LaunchedEffect(state.pendingNookComposerText, homeState.selectedTab, state.isLoggedIn) {
        // Null means there is nothing to send. The effect also restarts on selectedTab, so a
        // switch to NOOK made below brings it back here to send.
        val rawText = state.pendingNookComposerText ?: return@LaunchedEffect
        Log.d(
            MAIN_ROUTE_TAG,
            "pendingNookText effect: hasText=${rawText.isNotBlank()} selectedTab=${homeState.selectedTab} isLoggedIn=${state.isLoggedIn}"
        )

        // Blank text is consumed without sending, so it is not retried.
        if (rawText.isBlank()) {
            onPendingNookComposerTextConsumed()
            return@LaunchedEffect
        }

        // 로그인 상태가 아니면 소비하지 않고 대기
        if (!state.isLoggedIn) {
            // Logged out: the text stays pending, and isLoggedIn is a key, so a later login reruns
            // this effect.
            return@LaunchedEffect
        }

        // NOOK 탭(홈)이 아니면 이동 후 다시 시도되도록 대기
        if (homeState.selectedTab != HomeTab.NOOK) {
            // Switching tab changes homeState.selectedTab, a key of this effect, which restarts
            // it; the second run finds NOOK selected and goes on to send.
            homeViewModel.selectTab(HomeTab.NOOK)
            return@LaunchedEffect
        }

        // 입력 타입 플래그 반영
        val type = state.pendingNookPlanType
        // Any other plan type, null included, marks nothing before sending.
        when (type) {
            "sug" -> chatViewModel.markLastInputAsSug()
            "manual" -> chatViewModel.markLastInputAsManual()
        }

        // Order matters: the flag set above applies to this input, the composer is filled before
        // onSendMessage sends it, and the pending text is cleared only after the send.
        chatViewModel.onComposerTextChanged(rawText)
        chatViewModel.onSendMessage()
        onPendingNookComposerTextConsumed()
    }

    // 온보딩 답변(q1, q2)이 전달되면 채팅에 설정 (전송은 하지 않음)
    LaunchedEffect(
        state.pendingOnboardingQ1Text,
        state.pendingOnboardingQ2Text,
        homeState.selectedTab,
        state.isLoggedIn
    ) {
        val q1 = state.pendingOnboardingQ1Text
        val q2 = state.pendingOnboardingQ2Text
        // Nothing to apply when both answers are null or blank. One non-blank answer is enough,
        // and both are passed on as they are, nulls included.
        if (q1.isNullOrBlank() && q2.isNullOrBlank()) return@LaunchedEffect
        if (!state.isLoggedIn) return@LaunchedEffect

        if (homeState.selectedTab != HomeTab.NOOK) {
            homeViewModel.selectTab(HomeTab.NOOK)
            return@LaunchedEffect
        }

        // The answers are only stored in the chat; unlike the composer text, no send follows.
        chatViewModel.setOnboardingAnswers(q1, q2)
        onPendingOnboardingAnswersConsumed()
    }

    // 다크 테마 컬러 스킴
    val darkColorScheme = darkColorScheme()

    // Material components inside use the default dark scheme, while the backgrounds here come from
    // ColorPalette.
    MaterialTheme(colorScheme = darkColorScheme) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ColorPalette.background)
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                MainContent(
                    modifier = Modifier.fillMaxSize(),
                    isLoggedIn = state.isLoggedIn,
                    homeState = homeState,
                    isLoginStateReady = state.isLoginStateReady,
                    homeViewModel = homeViewModel,
                    taskViewModel = taskViewModel,
                    onMyProfileClick = onMyProfileClick,
                    chatViewModel = chatViewModel
                )
            }
        }
    }
}

/**
 * Home shell below the scaffold: keeps NOOK closed while logged out (back to TASK and on to login),
 * then draws the top bar, the pager and the quick-create layers.
 */
@Composable
private fun MainContent(
    modifier: Modifier,
    isLoggedIn: Boolean,
    homeState: HomeUiState,
    isLoginStateReady: Boolean,
    homeViewModel: HomeViewModel,
    taskViewModel: TaskViewModel,
    onMyProfileClick: () -> Unit,
    chatViewModel: ChatViewModel,
) {
    // Keeps NOOK closed to logged-out users. Once the login state is ready, a logged-out NOOK
    // selection is moved to TASK and the login page is opened. Because the selected tab is a key,
    // a later tap on NOOK while logged out triggers this again. Nothing happens while the login
    // state is still unknown.
    LaunchedEffect(isLoginStateReady, isLoggedIn, homeState.selectedTab) {
        if (isLoginStateReady && !isLoggedIn && homeState.selectedTab == HomeTab.NOOK) {
            homeViewModel.selectTab(HomeTab.TASK)
            ARouter.getInstance().build("/app/login").navigation()
        }
    }
    Box(modifier = modifier) {
        MainScaffoldContentBody(
            homeState = homeState,
            homeModel = homeViewModel,
            taskModel = taskViewModel,
            onMenuClick = onMyProfileClick,
            chatModel = chatViewModel,
            isLoggedIn = isLoggedIn,
        )
    }
}

/**
 * Body of the home screen: the top bar and HomeScreen in a Column, then, on the TASK tab only, the
 * quick-create layers stacked above them in the same Box. The quick-create draft is remembered
 * inside the TASK branch, so it is dropped whenever another tab is selected and starts fresh on
 * return. The RECORD_AUDIO check runs once per visit to TASK.
 */
@Composable
internal fun MainScaffoldContentBody(
    homeState: HomeUiState,
    homeModel: HomeViewModel,
    taskModel: TaskViewModel,
    onMenuClick: () -> Unit,
    chatModel: ChatViewModel,
    isLoggedIn: Boolean,
) {
    val context = LocalContext.current
    val isTaskTab = homeState.selectedTab == HomeTab.TASK

    // Holds the handler for the shared permissionLauncher below. The TASK branch fills it with the
    // reminder-notification callback on each composition, and the SideEffect below clears it off
    // TASK, so a result that arrives then is ignored.
    var pendingPermissionCallback by remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    // Set before the request is launched, so the effect keyed on it does not request twice in one
    // visit; reset off TASK so each return to TASK checks again.
    var hasRequestedPermission by remember { mutableStateOf(false) }
    // Bumped when the pager returns to TASK, so the calendar strip re-centres on the selected day.
    var calendarCenterTrigger by remember { mutableIntStateOf(0) }

    // Its result goes to whichever callback pendingPermissionCallback holds at that moment. The
    // same launcher is used for the RECORD_AUDIO request below and is also handed to
    // requestQuickCreatePostNotifPermission.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> pendingPermissionCallback?.invoke(granted) }
    )
    // Runs when the TASK tab is shown. Example: on a first visit without microphone access it sets
    // the flag and launches the request; with access already granted it only sets the flag.
    LaunchedEffect(hasRequestedPermission, isTaskTab) {
        if (isTaskTab && !hasRequestedPermission) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                hasRequestedPermission = true
            } else {
                hasRequestedPermission = true
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
    // Runs after every successful composition. Off TASK it drops the callback and the request
    // flag, so the next visit requests again and no stale handler receives a result.
    SideEffect {
        if (!isTaskTab) {
            pendingPermissionCallback = null
            hasRequestedPermission = false
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(ColorPalette.background)) {
        Column(modifier = Modifier.fillMaxSize()) {
            HomeTopBar(
                selectedTab = homeState.selectedTab,
                onTabSelected = homeModel::selectTab,
                onMyProfileClick = onMenuClick,
                onReport = { ARouter.getInstance().build("/app/report").navigation() },
                onClearContext = chatModel::onCleanContext,
                modifier = Modifier.zIndex(1f),
            )
            // Takes the remaining height under the top bar. IME insets are padded here only while
            // the quick-create input is closed; while it is open, the overlay pads itself with
            // imePadding, and padding here as well would also shrink HomeScreen behind it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
                    .then(
                        if (!homeState.showTaskQuickCreateInput) {
                            Modifier.windowInsetsPadding(WindowInsets.ime)
                        } else {
                            Modifier
                        }
                    ),
            ) {
                // onRequestScrollCalendarToCenter lets HomeScreen bump calendarCenterTrigger
                // itself; the new value comes back in as scrollCalendarToCenterTrigger.
                HomeScreen(
                    modifier = Modifier.fillMaxSize(),
                    viewModel = homeModel,
                    taskViewModel = taskModel,
                    chatViewModel = chatModel,
                    isLoggedIn = isLoggedIn,
                    onNavigateToLogin = { ARouter.getInstance().build("/app/login").navigation() },
                    scrollCalendarToCenterTrigger = calendarCenterTrigger,
                    onRequestScrollCalendarToCenter = { calendarCenterTrigger++ },
                )
            }
        }

        // Closes the quick-create menu and input as soon as another tab is selected, so neither is
        // still open on return.
        LaunchedEffect(isTaskTab) {
            // Keyed on isTaskTab, so it runs on the first composition and again on every change
            // between TASK and another tab.
            hideQuickCreateInputIfNotTaskTab(isTaskTab, homeModel)
        }

        // Everything remembered in this branch leaves composition when another tab is selected.
        // The draft, its picker flags and the voice service are therefore all rebuilt on the next
        // visit to TASK.
        if (isTaskTab) {
            // rememberUpdatedState gives the long-running helper effects below the latest
            // homeState without making it one of their keys, so they read fresh values without
            // restarting.
            val homeUiState = rememberUpdatedState(homeState)
            // Draft title with its caret; the handlers below pass every write through
            // clampTaskQuickCreateTitle.
            val quickInputText = remember { mutableStateOf(TextFieldValue("")) }
            // Defaults for a new draft: Today, no custom date, the Date row in the middle, and no
            // duration or reminder. A Custom preset keeps its value in the matching custom date or
            // label holder.
            val quickDatePreset = remember { mutableStateOf(TaskQuickCreateDatePreset.Today) }
            val quickCustomDate = remember { mutableStateOf<LocalDate?>(null) }
            val quickBottomBarSlot = remember { mutableStateOf(TaskQuickCreateBottomBarSlot.Date) }
            val quickDurationPreset = remember { mutableStateOf(TaskQuickCreateDurationPreset.None) }
            val quickCustomDurationLabel = remember { mutableStateOf<String?>(null) }
            val quickReminderPreset = remember { mutableStateOf(TaskQuickCreateReminderPreset.None) }
            val quickCustomReminderLabel = remember { mutableStateOf<String?>(null) }
            val showQuickCreateDurationPicker = remember { mutableStateOf(false) }
            val showCalendarPicker = remember { mutableStateOf(false) }
            val showQuickCreateReminderPicker = remember { mutableStateOf(false) }
            // Non-null while the panel is bound to an existing task id; it is one of the holders
            // passed to collectQuickCreateEdit, resetQuickCreateState and submitQuickTask.
            val quickCreateEditTaskId = remember { mutableStateOf<Long?>(null) }
            // Which notification dialog to show, or null for none;
            // ensureNotifForQuickCreateReminder sets it and both dialog actions clear it.
            val quickCreateReminderNotifGate = remember { mutableStateOf<TaskReminderNotifGate?>(null) }
            // The reminder action parked while notifications are blocked; the permission callback
            // or the resume observer replays it once notifications are allowed.
            val pendingQuickCreateReminderAfterNotif = remember {
                mutableStateOf(QuickCreateReminderPendingAction.None)
            }
            // Set by handleReminderGate when the user accepts the runtime request route; passed to
            // requestQuickCreatePostNotifPermission.
            val pendingQuickCreatePostNotifLaunch = remember { mutableStateOf(false) }
            val showQuickCreateReminderNotifBanner = remember { mutableStateOf(false) }
            val showMicPermissionDialog = remember { mutableStateOf(false) }
            // Blocks a second send while submitQuickTask is still running; a finally block clears
            // it.
            val isTaskCreating = remember { mutableStateOf(false) }
            val configuration = LocalConfiguration.current
            val focusManager = LocalFocusManager.current
            val keyboardController = LocalSoftwareKeyboardController.current
            val scope = rememberCoroutineScope()
            val lifecycleOwner = LocalLifecycleOwner.current
            // One voice service per visit to TASK, created once and kept by remember.
            // DisposableEffect(voiceInputService) further down hands it to VoiceServiceDisposable
            // when it leaves composition.
            val voiceInputService: VoiceInputService = remember {
                VoiceInputServiceImpl(
                    IFlytekASREngine(
                        IFlytekASREngine.Config(
                            "YOUR_IFLYTEK_APP_ID",
                            "YOUR_IFLYTEK_API_KEY"
                        )
                    )
                )
            }
            // Both flows are read as Compose State, so the effects below that list them as keys
            // restart whenever the recognized text or the engine state changes.
            val voicePartialText = voiceInputService.partialText.collectAsState()
            val voiceInputState = voiceInputService.state.collectAsState()
            // Local recording flag. Only startVoiceRecording and stopVoiceRecording flip it, and
            // every quick-create handler checks it first.
            val isVoiceRecording = remember { mutableStateOf(false) }
            // Text that was in the field when recording started; the recognized speech is appended
            // to it.
            val voiceBaseText = remember { mutableStateOf("") }
            // Launched only from the microphone explanation dialog. A grant starts recording at
            // once; a denial leaves everything as it was.
            val micPermissionLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestPermission(),
                onResult = { granted ->
                    LogUtil.i("NOOK_VOICE", "[MainRoute] 麦克风权限申请回调 granted=$granted")
                    if (granted) {
                        startVoiceRecording(
                            voiceService = voiceInputService,
                            context = context,
                            isPicking = isVoiceRecording,
                            appliedSttCommittedPrefix = voiceBaseText,
                            quickCreateInputText = quickInputText,
                        )
                    }
                }
            )
            // Replays a reminder action that waited for notifications once the user is back from
            // the system settings.
            DisposableEffect(lifecycleOwner, context) {
                // Keyed on lifecycleOwner and context, so the observer is removed and added again
                // if either of them changes.
                reminderResumeEffect(
                    owner = lifecycleOwner,
                    context = context,
                    notifGate = quickCreateReminderNotifGate,
                    pendingReminderAction = pendingQuickCreateReminderAfterNotif,
                    bottomBarSlot = quickBottomBarSlot,
                    isReminderPickerOpen = showQuickCreateReminderPicker,
                )
            }
            // The outer launcher's result reaches the quick-create notification flow through this
            // callback.
            SideEffect {
                // A new callback lambda is built on each composition, so it always closes over the
                // current state holders.
                pendingPermissionCallback = registerNotifPermissionCallback(
                    context = context,
                    homeModel = homeModel,
                    notifGate = quickCreateReminderNotifGate,
                    pendingReminderAction = pendingQuickCreateReminderAfterNotif,
                    bottomBarSlot = quickBottomBarSlot,
                    isReminderPickerOpen = showQuickCreateReminderPicker,
                )
            }
            // Called directly during composition of the TASK branch, with the shared launcher and
            // the flag that handleReminderGate sets.
            requestQuickCreatePostNotifPermission(
                onTaskTab = isTaskTab,
                pageContext = context,
                postNotificationsPermissionLauncher = permissionLauncher,
                pendingQuickCreatePostNotifLaunch = pendingQuickCreatePostNotifLaunch,
            )
            // Runs when the TASK branch first composes and again each time the input opens or
            // closes, and receives every draft holder.
            LaunchedEffect(homeState.showTaskQuickCreateInput) {
                resetQuickCreateState(
                    voiceInputService,
                    homeUiState,
                    quickCreateEditTaskId,
                    quickCreateReminderNotifGate,
                    pendingQuickCreateReminderAfterNotif,
                    showQuickCreateReminderNotifBanner,
                    isVoiceRecording,
                    showMicPermissionDialog,
                    showQuickCreateDurationPicker,
                    showQuickCreateReminderPicker,
                    quickInputText,
                    quickDatePreset,
                    quickCustomDate,
                    quickBottomBarSlot,
                    quickDurationPreset,
                    quickCustomDurationLabel,
                    quickReminderPreset,
                    quickCustomReminderLabel,
                    showCalendarPicker,
                )
            }
            // Restarts on new partial text or when recording starts or stops.
            LaunchedEffect(voicePartialText.value, isVoiceRecording.value, homeState.showTaskQuickCreateInput) {
                syncQuickCreateVoiceText(homeUiState, isVoiceRecording, voiceBaseText, voicePartialText, quickInputText)
            }
            LaunchedEffect(voiceInputState.value, homeState.showTaskQuickCreateInput) {
                // Restarts when the engine state changes or the input opens or closes;
                // syncQuickCreateVoiceError gets the recording flag as a MutableState.
                syncQuickCreateVoiceError(homeUiState, voiceInputState, isVoiceRecording)
            }
            LaunchedEffect(homeState.showTaskQuickCreateInput, quickBottomBarSlot.value) {
                // Restarts when the input opens or closes and when the middle row switches slot.
                syncQuickCreateReminderNotifBanner(context, homeUiState, showQuickCreateReminderNotifBanner)
            }
            LaunchedEffect(taskModel) {
                // Keyed on taskModel only, so it starts once per visit to TASK and keeps running
                // while the branch stays composed.
                collectQuickCreateEdit(
                    taskModel,
                    homeModel,
                    quickCreateEditTaskId,
                    quickInputText,
                    quickDatePreset,
                    quickCustomDate,
                    quickBottomBarSlot,
                    quickDurationPreset,
                    quickCustomDurationLabel,
                    quickReminderPreset,
                    quickCustomReminderLabel,
                    showQuickCreateReminderNotifBanner,
                    showCalendarPicker,
                    showQuickCreateDurationPicker,
                    showQuickCreateReminderPicker,
                )
            }
            // True while any of the duration, date or reminder pickers is open
            val anyPickerVisible = showQuickCreateDurationPicker.value || showCalendarPicker.value ||
                showQuickCreateReminderPicker.value
            // Restarts when the first picker opens, when the last one closes, or when the input
            // opens or closes. It is handed the focus manager, the keyboard controller and the
            // recording and text holders.
            LaunchedEffect(anyPickerVisible, homeState.showTaskQuickCreateInput) {
                dismissQuickCreateOverlay(
                    anyPickerVisible,
                    focusManager,
                    keyboardController,
                    homeUiState,
                    isVoiceRecording,
                    voiceInputService,
                    voicePartialText,
                    voiceBaseText,
                    quickInputText,
                )
            }
            DisposableEffect(voiceInputService) {
                VoiceServiceDisposable(voiceInputService)
            }

            // Scrim for the quick-create menu: it fades in over 300ms and out over 260ms, and a
            // tap anywhere on it closes the menu without a ripple (indication = null).
            AnimatedVisibility(
                modifier = Modifier.fillMaxSize(),
                visible = homeState.showTaskQuickCreateMenu,
                enter = fadeIn(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutSlowInEasing
                    )
                ),
                exit = fadeOut(
                    animationSpec = tween(
                        durationMillis = 260,
                        easing = FastOutSlowInEasing
                    )
                ),
            ) {
                val menuInteractionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ColorPalette.black_alpha45)
                        .clickable(
                            interactionSource = menuInteractionSource,
                            indication = null,
                            onClick = { homeModel.setShowTaskQuickCreateMenu(false) },
                        ),
                )
            }
            // The menu itself uses the same flag and timings as the scrim and adds a scale from 0
            // about TransformOrigin(1f, 1f), the bottom-right corner, where the menu and the FAB
            // are anchored.
            AnimatedVisibility(
                visible = homeState.showTaskQuickCreateMenu,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutSlowInEasing
                    )
                ) + scaleIn(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutSlowInEasing
                    ),
                    initialScale = 0f,
                    transformOrigin = TransformOrigin(1f, 1f)
                ),
                exit = fadeOut(
                    animationSpec = tween(
                        durationMillis = 260,
                        easing = FastOutSlowInEasing
                    )
                ) + scaleOut(
                    animationSpec = tween(
                        durationMillis = 260,
                        easing = FastOutSlowInEasing
                    ),
                    targetScale = 0f,
                    transformOrigin = TransformOrigin(1f, 1f)
                ),
            ) {
                taskQuickCreateMenuOverlay(homeModel, context)
            }

            // zIndex 4 draws the input above the pager and the menu layers. The FAB has zIndex 6,
            // but it is removed while the input is shown.
            AnimatedVisibility(
                visible = homeState.showTaskQuickCreateInput,
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(4f),
                enter = fadeIn(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutSlowInEasing
                    )
                ),
                exit = fadeOut(
                    animationSpec = tween(
                        durationMillis = 260,
                        easing = FastOutSlowInEasing
                    )
                ),
            ) {
                // Dimmed backdrop: the panel sits at the bottom, above the keyboard. A tap on the
                // backdrop closes the input, or only stops the recording while one is running.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ColorPalette.black_alpha45)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            handleDismiss(
                                homeModel,
                                isVoiceRecording,
                                voiceInputService,
                                voicePartialText,
                                voiceBaseText,
                                quickInputText,
                            )
                        }
                        .imePadding(),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    // isWideLayout example: a 411dp-wide phone gives false; a screen 600dp or
                    // wider gives true.
                    QuickCreateInputContent(
                        isWideLayout = configuration.screenWidthDp >= 600,
                        homeViewModel = homeModel,
                        taskViewModel = taskModel,
                        context = context,
                        configuration = configuration,
                        scope = scope,
                        voiceService = voiceInputService,
                        transcript = voicePartialText,
                        recordingState = isVoiceRecording,
                        voiceTextState = voiceBaseText,
                        titleState = quickInputText,
                        datePresetState = quickDatePreset,
                        customDateState = quickCustomDate,
                        isSavingState = isTaskCreating,
                        bottomBarSlotState = quickBottomBarSlot,
                        durationPresetState = quickDurationPreset,
                        durationLabelState = quickCustomDurationLabel,
                        showDurationPickerState = showQuickCreateDurationPicker,
                        showCalendarState = showCalendarPicker,
                        reminderPresetState = quickReminderPreset,
                        reminderLabelState = quickCustomReminderLabel,
                        showReminderPickerState = showQuickCreateReminderPicker,
                        reminderNotifGateState = quickCreateReminderNotifGate,
                        pendingReminderActionState = pendingQuickCreateReminderAfterNotif,
                        showReminderNotifBannerState = showQuickCreateReminderNotifBanner,
                        voicePermissionState = showMicPermissionDialog,
                        editTaskIdState = quickCreateEditTaskId,
                    )
                }
            }

            // Always composed on TASK, even while the input is hidden; each sheet and dialog takes
            // its visibility from its own holder.
            QuickCreatePickersAndDialogs(
                context = context,
                homeModel = homeModel,
                micPermissionLauncher = micPermissionLauncher,
                quickDatePreset = quickDatePreset,
                quickCustomDate = quickCustomDate,
                quickDurationPreset = quickDurationPreset,
                quickCustomDurationLabel = quickCustomDurationLabel,
                quickReminderPreset = quickReminderPreset,
                quickCustomReminderLabel = quickCustomReminderLabel,
                showCalendarPicker = showCalendarPicker,
                showQuickCreateDurationPicker = showQuickCreateDurationPicker,
                showQuickCreateReminderPicker = showQuickCreateReminderPicker,
                showMicPermissionDialog = showMicPermissionDialog,
                quickCreateReminderNotifGate = quickCreateReminderNotifGate,
                pendingQuickCreateReminderAfterNotif = pendingQuickCreateReminderAfterNotif,
                pendingQuickCreatePostNotifLaunch = pendingQuickCreatePostNotifLaunch,
                quickBottomBarSlot = quickBottomBarSlot,
            )

            // The FAB sits at zIndex 6, above the menu scrim, so the same button that opened the
            // menu can toggle it closed.
            if (!homeState.showTaskQuickCreateInput) {
                TaskQuickCreateFab(
                    expanded = homeState.showTaskQuickCreateMenu,
                    onClick = { homeModel.toggleTaskQuickCreateMenu() },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .zIndex(6f)
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(
                            end = TaskQuickCreateFabDefaults.EndInset,
                            bottom = TaskQuickCreateFabDefaults.BottomInset
                        ),
                )
            }
        }
    }
}

// Remembers the text typed before recording so the recognized speech is appended to it.
private fun startVoiceRecording(
    voiceService: VoiceInputService,
    context: Context,
    isPicking: MutableState<Boolean>,
    appliedSttCommittedPrefix: MutableState<String>,
    quickCreateInputText: MutableState<TextFieldValue>,
) {
    // A second start while already recording is ignored.
    if (isPicking.value) return
    // Example: if the field holds "Buy " when recording starts, that text becomes the prefix and
    // stays in the field while speech is recognized.
    appliedSttCommittedPrefix.value = quickCreateInputText.value.text
    // The flag is set before start(), so the handlers treat any further tap as a request to stop.
    isPicking.value = true
    LogUtil.i("NOOK_VOICE", "[MainRoute] startVoiceRecording baseTextLen=${appliedSttCommittedPrefix.value.length}")
    voiceService.start(context, false)
}

/**
 * Ends a recording and commits its result. The flag is cleared first; then the field is set to the
 * prefix plus the latest partial text, with the caret at the end; the service is cancelled last. A
 * call while not recording does nothing. Example: prefix "Buy " and partial "milk" give "Buy milk"
 * with the caret at 8. No separator is added between the two parts.
 */
internal fun stopVoiceRecording(
    service: VoiceInputService,
    isPicking: MutableState<Boolean>,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>,
    quickCreateInputText: MutableState<TextFieldValue>,
) {
    if (!isPicking.value) return
    isPicking.value = false
    val recognized = partialVoiceText.value
    val baseText = appliedSttCommittedPrefix.value
    LogUtil.i("NOOK_VOICE", "[MainRoute] stopVoiceRecording recognizedLen=${recognized.length} baseTextLen=${baseText.length}")
    val newText = baseText + recognized
    quickCreateInputText.value = clampTaskQuickCreateTitle(
        TextFieldValue(text = newText, selection = TextRange(newText.length))
    )
    // partialVoiceText was already read above, before this cancel call.
    service.cancel()
}

private fun isRecording(state: MutableState<Boolean>): Boolean = state.value

/**
 * Runs onGranted at once when notifications are allowed. Otherwise onGranted is not called: the
 * action is parked in pendingReminderAction, and the gate picks the route. That is a runtime
 * request when POST_NOTIFICATIONS is not granted, or the app's notification settings when it is
 * granted but notifications are still not allowed. registerNotifPermissionCallback or
 * reminderResumeEffect replays the parked action later.
 */
private fun ensureNotifForQuickCreateReminder(
    context: Context,
    reminderNotifGate: MutableState<TaskReminderNotifGate?>,
    pendingReminderAction: MutableState<QuickCreateReminderPendingAction>,
    action: QuickCreateReminderPendingAction,
    onGranted: () -> Unit,
) {
    if (TaskNotificationPermission.areNotificationsAllowed(context)) {
        onGranted()
        return
    }
    pendingReminderAction.value = action
    if (!TaskNotificationPermission.isPostNotificationsRuntimeGranted(context)) {
        reminderNotifGate.value = TaskReminderNotifGate.RequestPostNotifications
        return
    }
    reminderNotifGate.value = TaskReminderNotifGate.OpenNotificationSettings
}

// Closes the gate; if an action was pending, the reminder tab stays selected and the input stays shown.
private fun dismissQuickCreateReminderNotifGateKeepReminderUi(
    homeModel: HomeViewModel,
    notifGate: MutableState<TaskReminderNotifGate?>,
    pendingReminderAction: MutableState<QuickCreateReminderPendingAction>,
    bottomBarSlot: MutableState<TaskQuickCreateBottomBarSlot>,
) {
    // Read before clearing, so the slot and the input are restored only when a reminder action was
    // actually waiting.
    val pending = pendingReminderAction.value
    notifGate.value = null
    pendingReminderAction.value = QuickCreateReminderPendingAction.None
    if (pending != QuickCreateReminderPendingAction.None) {
        bottomBarSlot.value = TaskQuickCreateBottomBarSlot.Reminder
        homeModel.setShowTaskQuickCreateInput(true)
    }
}

/**
 * Adds a lifecycle observer that replays the parked action on ON_RESUME, and returns an
 * ObserverDisposable built from the same owner and observer. A replay needs three things: no gate
 * dialog open, an action parked, and notifications now allowed. Otherwise the action stays parked
 * for a later resume. Example: the bell is tapped with notifications off but the runtime
 * permission granted; the user opens settings, turns notifications on and comes back; the slot
 * becomes Reminder and the action is cleared.
 */
private fun DisposableEffectScope.reminderResumeEffect(
    owner: LifecycleOwner,
    context: Context,
    notifGate: MutableState<TaskReminderNotifGate?>,
    pendingReminderAction: MutableState<QuickCreateReminderPendingAction>,
    bottomBarSlot: MutableState<TaskQuickCreateBottomBarSlot>,
    isReminderPickerOpen: MutableState<Boolean>,
): DisposableEffectResult {
    val observer =
        LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            // While a gate dialog is still up, the user has not chosen a route yet, so nothing is
            // replayed.
            if (notifGate.value != null) return@LifecycleEventObserver
            if (pendingReminderAction.value == QuickCreateReminderPendingAction.None) return@LifecycleEventObserver
            if (!TaskNotificationPermission.areNotificationsAllowed(context)) return@LifecycleEventObserver
            when (pendingReminderAction.value) {
                QuickCreateReminderPendingAction.SwitchReminderTab -> {
                    bottomBarSlot.value = TaskQuickCreateBottomBarSlot.Reminder
                }

                QuickCreateReminderPendingAction.OpenReminderPicker -> {
                    isReminderPickerOpen.value = true
                }

                QuickCreateReminderPendingAction.None -> Unit
            }
            // Cleared only after a replay; the early returns above leave the action parked.
            pendingReminderAction.value = QuickCreateReminderPendingAction.None
        }
    owner.lifecycle.addObserver(observer)
    return ObserverDisposable(owner, observer)
}

/**
 * Builds the result handler for the shared permissionLauncher. Denied: the gate closes and, if an
 * action was parked, the reminder slot and the input come back without running the action. Granted
 * but notifications still not allowed: the parked action is dropped. Granted and allowed: the
 * action is replayed and cleared. While on TASK, every result from that launcher reaches this
 * handler.
 */
private fun registerNotifPermissionCallback(
    context: Context,
    homeModel: HomeViewModel,
    notifGate: MutableState<TaskReminderNotifGate?>,
    pendingReminderAction: MutableState<QuickCreateReminderPendingAction>,
    bottomBarSlot: MutableState<TaskQuickCreateBottomBarSlot>,
    isReminderPickerOpen: MutableState<Boolean>,
): (Boolean) -> Unit =
    { isGranted ->
        if (!isGranted) {
            dismissQuickCreateReminderNotifGateKeepReminderUi(homeModel, notifGate, pendingReminderAction, bottomBarSlot)
        } else if (!TaskNotificationPermission.areNotificationsAllowed(context)) {
            pendingReminderAction.value = QuickCreateReminderPendingAction.None
        } else {
            when (pendingReminderAction.value) {
                QuickCreateReminderPendingAction.SwitchReminderTab -> { bottomBarSlot.value = TaskQuickCreateBottomBarSlot.Reminder }
                QuickCreateReminderPendingAction.OpenReminderPicker -> { isReminderPickerOpen.value = true }
                QuickCreateReminderPendingAction.None -> Unit
            }
            pendingReminderAction.value = QuickCreateReminderPendingAction.None
        }
    }

/**
 * Places the menu at the FAB's end inset above the navigation bar, using MenuStackBottomInset to
 * clear the FAB. Both actions close the menu first. Goal planning checks UserSessionManager on
 * each tap and opens the login page instead when logged out.
 */
@Composable
private fun AnimatedVisibilityScope.taskQuickCreateMenuOverlay(model: HomeViewModel, context: Context) {
    Box(modifier = Modifier.fillMaxSize()) {
        TaskQuickCreateMenu(
            modifier =
                Modifier
                    .align(Alignment.BottomEnd)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(
                        end = TaskQuickCreateFabDefaults.EndInset,
                        bottom = TaskQuickCreateFabDefaults.MenuStackBottomInset,
                    ),
            onAddTask = {
                model.setShowTaskQuickCreateMenu(false)
                model.setShowTaskQuickCreateInput(true)
            },
            onGoalPlan = {
                model.setShowTaskQuickCreateMenu(false)
                if (UserSessionManager.isLoggedIn(context)) {
                    ARouter.getInstance().build("/app/goal_plan").navigation()
                } else {
                    ARouter.getInstance().build("/app/login").navigation()
                }
            },
        )
    }
}

// Dismissing the quick-create input while recording only stops the recording.
private fun handleDismiss(
    homeViewModel: HomeViewModel,
    recordingState: MutableState<Boolean>,
    voiceService: VoiceInputService,
    transcript: State<String>,
    voiceTextState: MutableState<String>,
    titleState: MutableState<TextFieldValue>,
) {
    // Stopping keeps the input open, so a second tap on the backdrop is needed to close it.
    if (recordingState.value) {
        stopVoiceRecording(
            voiceService,
            recordingState,
            transcript,
            voiceTextState,
            titleState,
        )
    } else {
        homeViewModel.setShowTaskQuickCreateInput(false)
    }
}

// Content of the task quick-create input. While voice recording is active,
// the handlers below stop the recording instead of acting.
@Composable
internal fun AnimatedVisibilityScope.QuickCreateInputContent(
    isWideLayout: Boolean,
    homeViewModel: HomeViewModel,
    taskViewModel: TaskViewModel,
    context: Context,
    configuration: Configuration,
    scope: CoroutineScope,
    voiceService: VoiceInputService,
    transcript: State<String>,
    recordingState: MutableState<Boolean>,
    voiceTextState: MutableState<String>,
    titleState: MutableState<TextFieldValue>,
    datePresetState: MutableState<TaskQuickCreateDatePreset>,
    customDateState: MutableState<LocalDate?>,
    isSavingState: MutableState<Boolean>,
    bottomBarSlotState: MutableState<TaskQuickCreateBottomBarSlot>,
    durationPresetState: MutableState<TaskQuickCreateDurationPreset>,
    durationLabelState: MutableState<String?>,
    showDurationPickerState: MutableState<Boolean>,
    showCalendarState: MutableState<Boolean>,
    reminderPresetState: MutableState<TaskQuickCreateReminderPreset>,
    reminderLabelState: MutableState<String?>,
    showReminderPickerState: MutableState<Boolean>,
    reminderNotifGateState: MutableState<TaskReminderNotifGate?>,
    pendingReminderActionState: MutableState<QuickCreateReminderPendingAction>,
    showReminderNotifBannerState: MutableState<Boolean>,
    voicePermissionState: MutableState<Boolean>,
    editTaskIdState: MutableState<Long?>,
) {
    // The local handlers share one rule: while recording, an input event only stops the recording
    // and is otherwise dropped. Here that means the keystroke that stopped the recording is not
    // applied to the title.
    fun handleTitleChange(newValue: TextFieldValue) {
        if (recordingState.value) {
            stopVoiceRecording(
                voiceService,
                recordingState,
                transcript,
                voiceTextState,
                titleState,
            )
        } else {
            titleState.value = clampTaskQuickCreateTitle(newValue)
        }
    }

    // A non-Custom preset clears the custom label; Custom keeps the label set by the duration
    // picker.
    fun handleDurationSelected(preset: TaskQuickCreateDurationPreset) {
        if (recordingState.value) {
            stopVoiceRecording(
                voiceService,
                recordingState,
                transcript,
                voiceTextState,
                titleState,
            )
        } else {
            durationPresetState.value = preset
            if (preset != TaskQuickCreateDurationPreset.Custom) {
                durationLabelState.value = null
            }
        }
    }

    fun handleDurationPickerOpen() {
        if (recordingState.value) {
            stopVoiceRecording(
                voiceService,
                recordingState,
                transcript,
                voiceTextState,
                titleState,
            )
        } else {
            showDurationPickerState.value = true
        }
    }

    // Same pattern for dates: any preset other than Custom forgets the picked date.
    fun handleDateSelected(preset: TaskQuickCreateDatePreset) {
        if (recordingState.value) {
            stopVoiceRecording(
                voiceService,
                recordingState,
                transcript,
                voiceTextState,
                titleState,
            )
        } else {
            datePresetState.value = preset
            if (preset != TaskQuickCreateDatePreset.Custom) {
                customDateState.value = null
            }
        }
    }

    fun handleReminderSelected(preset: TaskQuickCreateReminderPreset) {
        if (recordingState.value) {
            stopVoiceRecording(
                voiceService,
                recordingState,
                transcript,
                voiceTextState,
                titleState,
            )
        } else {
            reminderPresetState.value = preset
            if (preset != TaskQuickCreateReminderPreset.Custom) {
                reminderLabelState.value = null
            }
        }
    }

    // The reminder picker opens only once notifications are allowed; otherwise OpenReminderPicker
    // is parked and replayed later.
    fun handleReminderTimeClick() {
        if (recordingState.value) {
            stopVoiceRecording(
                voiceService,
                recordingState,
                transcript,
                voiceTextState,
                titleState,
            )
        } else {
            ensureNotifForQuickCreateReminder(
                context,
                reminderNotifGateState,
                pendingReminderActionState,
                QuickCreateReminderPendingAction.OpenReminderPicker,
            ) {
                showReminderPickerState.value = true
            }
        }
    }

    // The bottom-bar slot picks which middle row the panel shows: duration presets for Clock,
    // due-date presets for Date, reminder presets for Reminder.
    val secondarySlot = bottomBarSlotState.value

    val secondaryRow = when (secondarySlot) {
        // The callbacks are remembered against transcript and voiceService, which stay the same
        // for the whole visit, so the panel gets the same lambda instances across recompositions.
        // They read through the state holders, so they still act on current values.
        TaskQuickCreateBottomBarSlot.Clock -> TaskQuickCreateMiddleRow.ExpectedDuration(
            selectedPreset = durationPresetState.value,
            onPresetSelected = remember(transcript, voiceService) {
                { preset: TaskQuickCreateDurationPreset ->
                    handleDurationSelected(preset)
                }
            },
            customDurationLabel = durationLabelState.value,
            onOpenCustomDurationPicker = remember(transcript, voiceService) {
                { handleDurationPickerOpen() }
            },
        )
        TaskQuickCreateBottomBarSlot.Date -> TaskQuickCreateMiddleRow.DateSelection(
            selectedPreset = datePresetState.value,
            onPresetSelected = remember(transcript, voiceService) {
                { preset: TaskQuickCreateDatePreset ->
                    handleDateSelected(preset)
                }
            },
            customPickedDateLabel = customDateState.value?.let {
                // Only a picked custom date gets a chip label, formatted with the first locale of
                // the current configuration.
                formatTaskQuickCreateCustomDateChip(it, configuration.locales[0])
            },
        )
        TaskQuickCreateBottomBarSlot.Reminder -> TaskQuickCreateMiddleRow.ReminderTime(
            selectedPreset = reminderPresetState.value,
            onPresetSelected = remember(transcript, voiceService) {
                { preset: TaskQuickCreateReminderPreset ->
                    handleReminderSelected(preset)
                }
            },
            customReminderLabel = reminderLabelState.value,
            onOpenCustomReminderPicker = remember(transcript, voiceService, context) {
                { handleReminderTimeClick() }
            },
        )
    }
    val previewSelectedDatePreset = datePresetState.value
    // Recomputed from LocalDate.now() on every recomposition, so the preview follows the current
    // day.
    val previewDueDate = previewSelectedDatePreset.toQuickCreateDueDate(
        today = LocalDate.now(),
        customPickedDate = customDateState.value,
    )

    TaskQuickCreateInputPanel(
        text = titleState.value,
        onTextChange = remember(transcript, voiceService) {
            { newValue: TextFieldValue -> handleTitleChange(newValue) }
        },
        middleRow = secondaryRow,
        selectedDueDate = previewDueDate,
        bottomBarSlot = bottomBarSlotState.value,
        onBottomBarClockSlotClick = remember(transcript, voiceService) {
            {
                // The clock, date and bell buttons switch the middle row. The bell first goes
                // through the notification check and may park SwitchReminderTab instead.
                onMicClockClick(
                    recordingState,
                    voiceService,
                    bottomBarSlotState,
                    transcript,
                    voiceTextState,
                    titleState,
                )
            }
        },
        onBottomBarDateSlotClick = remember(transcript, voiceService) {
            {
                onMicDateClick(
                    recordingState,
                    voiceService,
                    bottomBarSlotState,
                    transcript,
                    voiceTextState,
                    titleState,
                )
            }
        },
        onBottomBarBellSlotClick = remember(transcript, voiceService, context) {
            {
                onMicReminderClick(
                    recordingState,
                    voiceService,
                    bottomBarSlotState,
                    context,
                    transcript,
                    voiceTextState,
                    titleState,
                    reminderNotifGateState,
                    pendingReminderActionState,
                )
            }
        },
        onOpenDatePicker = remember(transcript, voiceService) {
            {
                // Opens the calendar sheet, which QuickCreatePickersAndDialogs composes from
                // showCalendarState.
                onMicPanelClick(
                    recordingState,
                    voiceService,
                    showCalendarState,
                    transcript,
                    voiceTextState,
                    titleState,
                )
            }
        },
        onVoiceClick = remember(transcript, voiceService, context) {
            {
                // The mic button toggles: it stops a running recording, starts one if RECORD_AUDIO
                // is granted, or otherwise shows the explanation dialog.
                onMicStartClick(
                    context,
                    recordingState,
                    voiceService,
                    voicePermissionState,
                    transcript,
                    voiceTextState,
                    titleState,
                )
            }
        },
        onSendClick = remember(transcript, voiceService, context, scope, taskViewModel, homeViewModel) {
            {
                // Remembered against every value it uses that is not a state holder, so a new
                // scope, context or view model produces a new lambda.
                onQuickCreateSubmit(
                    context,
                    scope,
                    recordingState,
                    voiceService,
                    titleState,
                    datePresetState,
                    customDateState,
                    taskViewModel,
                    homeViewModel,
                    isSavingState,
                    editTaskIdState,
                    durationPresetState,
                    durationLabelState,
                    reminderPresetState,
                    reminderLabelState,
                    transcript,
                    voiceTextState,
                )
            }
        },
        showReminderNotificationBanner = showReminderNotifBannerState.value,
        onReminderNotificationBannerOpenSettings = remember(context) {
            { TaskNotificationPermission.openAppNotificationSettings(context) }
        },
        selectedDurationPreset = durationPresetState.value,
        customDurationLabel = durationLabelState.value,
        selectedReminderPreset = reminderPresetState.value,
        customReminderLabel = reminderLabelState.value,
        isVoiceRecording = recordingState.value,
        requestFocusWhenVisible = true,
    )
}

/** 首页快捷创建任务：日期按钮点击，录音中则先停止录音。 */
private fun onMicDateClick(
    pickingKey: MutableState<Boolean>,
    voiceInputService: VoiceInputService,
    bottomBarSlot: MutableState<TaskQuickCreateBottomBarSlot>,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>,
    quickCreateInputText: MutableState<TextFieldValue>
) {
    if (isRecording(pickingKey)) {
        stopVoiceRecording(
            voiceInputService,
            pickingKey,
            partialVoiceText,
            appliedSttCommittedPrefix,
            quickCreateInputText
        )
    } else {
        setBottomBarSlot(bottomBarSlot, TaskQuickCreateBottomBarSlot.Date)
    }
}

/** 首页快捷创建任务：时间按钮点击，录音中则先停止录音。 */
private fun onMicClockClick(
    pickingKey: MutableState<Boolean>,
    voiceInputService: VoiceInputService,
    bottomBarSlot: MutableState<TaskQuickCreateBottomBarSlot>,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>,
    quickCreateInputText: MutableState<TextFieldValue>
) {
    if (isRecording(pickingKey)) {
        stopVoiceRecording(
            voiceInputService,
            pickingKey,
            partialVoiceText,
            appliedSttCommittedPrefix,
            quickCreateInputText
        )
    } else {
        setBottomBarSlot(bottomBarSlot, TaskQuickCreateBottomBarSlot.Clock)
    }
}

/** 首页快捷创建任务：提醒按钮点击，切换前先确认通知权限。 */
private fun onMicReminderClick(
    pickingKey: MutableState<Boolean>,
    voiceInputService: VoiceInputService,
    bottomBarSlot: MutableState<TaskQuickCreateBottomBarSlot>,
    context: Context,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>,
    quickCreateInputText: MutableState<TextFieldValue>,
    reminderNotifGate: MutableState<TaskReminderNotifGate?>,
    pendingReminderAction: MutableState<QuickCreateReminderPendingAction>
) {
    if (isRecording(pickingKey)) {
        stopVoiceRecording(
            voiceInputService,
            pickingKey,
            partialVoiceText,
            appliedSttCommittedPrefix,
            quickCreateInputText
        )
    } else {
        // SwitchReminderTab is parked if notifications are blocked; the slot changes now only when
        // they are allowed.
        ensureNotifForQuickCreateReminder(
            context = context,
            reminderNotifGate = reminderNotifGate,
            pendingReminderAction = pendingReminderAction,
            action = QuickCreateReminderPendingAction.SwitchReminderTab
        ) {
            setBottomBarSlot(bottomBarSlot, TaskQuickCreateBottomBarSlot.Reminder)
        }
    }
}

/**
 * Same stop-first rule as the other bottom-bar handlers; otherwise it shows the calendar picker.
 */
private fun onMicPanelClick(
    pickingKey: MutableState<Boolean>,
    voiceInputService: VoiceInputService,
    pickerPanelVisible: MutableState<Boolean>,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>,
    quickCreateInputText: MutableState<TextFieldValue>
) {
    if (isRecording(pickingKey)) {
        stopVoiceRecording(
            voiceInputService,
            pickingKey,
            partialVoiceText,
            appliedSttCommittedPrefix,
            quickCreateInputText
        )
    } else {
        setPanelVisible(pickerPanelVisible, true)
    }
}

/**
 * Mic button: stops a running recording, or else checks RECORD_AUDIO. With the permission,
 * recording starts; without it, the explanation dialog is shown, and the system request is
 * launched only from that dialog's confirm button through requestRecordPermission.
 */
private fun onMicStartClick(
    context: Context,
    pickingKey: MutableState<Boolean>,
    voiceInputService: VoiceInputService,
    permissionDeniedDialogVisible: MutableState<Boolean>,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>,
    quickCreateInputText: MutableState<TextFieldValue>
) {
    if (isRecording(pickingKey)) {
        stopVoiceRecording(
            voiceInputService,
            pickingKey,
            partialVoiceText,
            appliedSttCommittedPrefix,
            quickCreateInputText
        )
    } else {
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            startVoiceRecording(
                voiceService = voiceInputService,
                context = context,
                isPicking = pickingKey,
                appliedSttCommittedPrefix = appliedSttCommittedPrefix,
                quickCreateInputText = quickCreateInputText
            )
        } else {
            LogUtil.i("NOOK_VOICE", "[MainRoute] 点击麦克风但未授权，弹出权限说明弹窗")
            setPermissionDialogVisible(permissionDeniedDialogVisible, true)
        }
    }
}

/**
 * Send button. The steps run in order, and each can end the tap. A running recording is only
 * stopped and its text committed, so sending takes a second tap. A title that is empty after
 * trimming is ignored. A logged-out user is sent to the login page with the draft kept. A send
 * already in flight is ignored. Example: "  Call mom  " is sent as "Call mom"; "   " does nothing.
 */
private fun onQuickCreateSubmit(
    context: Context,
    scope: CoroutineScope,
    isRecordingTask: MutableState<Boolean>,
    voiceInputService: VoiceInputService,
    quickCreateInputText: MutableState<TextFieldValue>,
    taskQuickDatePreset: MutableState<TaskQuickCreateDatePreset>,
    customDueDate: MutableState<LocalDate?>,
    taskVm: TaskViewModel,
    homeVm: HomeViewModel,
    isTaskCreating: MutableState<Boolean>,
    quickCreateEditTaskId: MutableState<Long?>,
    quickDurationPreset: MutableState<TaskQuickCreateDurationPreset>,
    quickCustomDurationLabel: MutableState<String?>,
    quickReminderPreset: MutableState<TaskQuickCreateReminderPreset>,
    quickCustomReminderLabel: MutableState<String?>,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>
) {
    if (isRecording(isRecordingTask)) {
        stopVoiceRecording(
            voiceInputService,
            isRecordingTask,
            partialVoiceText,
            appliedSttCommittedPrefix,
            quickCreateInputText
        )
        return
    }
    val title = readInputText(quickCreateInputText).text.trim()
    if (title.isEmpty()) {
        return
    }
    if (!UserSessionManager.isLoggedIn(context)) {
        ARouter.getInstance().build("/app/login").navigation()
        return
    }
    val today = LocalDate.now()
    val datePreset = readDatePreset(taskQuickDatePreset)
    // Resolved against the date at tap time, so a Today preset means the day the task is sent.
    val dueDateParam = datePreset.toQuickCreateDueDate(
        today = today,
        customPickedDate = readDueDate(customDueDate)
    )
    // Title and due date are fixed before the coroutine starts, so edits made while the send is
    // running do not change this task.
    // A send already running ignores further taps, so one tap creates one task.
    if (isTaskCreating.value) return
    isTaskCreating.value = true
    // Runs in the composition's coroutine scope, so it is cancelled if the TASK branch leaves
    // composition; the finally block still clears isTaskCreating in that case.
    scope.launch {
        try {
            submitQuickTask(
                taskViewModel = taskVm,
                title = title,
                dueDate = dueDateParam,
                pageContext = context,
                homeViewModel = homeVm,
                quickCreateEditTaskId = quickCreateEditTaskId,
                quickDurationPreset = quickDurationPreset,
                quickCustomDurationLabel = quickCustomDurationLabel,
                quickReminderPreset = quickReminderPreset,
                quickCustomReminderLabel = quickCustomReminderLabel,
            )
        } finally {
            // Runs on success, on an exception and on cancellation, so later taps are not blocked
            // by a stale flag.
            isTaskCreating.value = false
        }
    }
}

// ── Small state accessors used by the handlers above ────────────────────────

private fun setPanelVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }

private fun setPermissionDialogVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }

private fun readInputText(state: State<TextFieldValue>): TextFieldValue = state.value

private fun readDatePreset(state: State<TaskQuickCreateDatePreset>): TaskQuickCreateDatePreset = state.value

private fun readDueDate(state: State<LocalDate?>): LocalDate? = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Closes the explanation dialog before launching, so it is not left on screen under the system
 * prompt; the result goes to micPermissionLauncher's handler.
 */
private fun requestRecordPermission(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionDeniedDialogVisible: MutableState<Boolean>
) {
    setPermissionDialogVisible(permissionDeniedDialogVisible, false)
    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
}

/**
 * Confirm action of the gate dialog. Both routes close the dialog but leave the parked action in
 * place. RequestPostNotifications sets the flag passed to requestQuickCreatePostNotifPermission,
 * and the result returns through registerNotifPermissionCallback. OpenNotificationSettings opens
 * the app's notification settings, and reminderResumeEffect replays the action when the user comes
 * back.
 */
private fun handleReminderGate(
    gate: TaskReminderNotifGate,
    context: Context,
    reminderNotifGate: MutableState<TaskReminderNotifGate?>,
    pendingReminderNotifLaunch: MutableState<Boolean>
) {
    when (gate) {
        TaskReminderNotifGate.RequestPostNotifications -> {
            setReminderNotifGate(reminderNotifGate, null)
            setFlag(pendingReminderNotifLaunch, true)
        }

        TaskReminderNotifGate.OpenNotificationSettings -> {
            setReminderNotifGate(reminderNotifGate, null)
            TaskNotificationPermission.openAppNotificationSettings(context)
        }
    }
}

/**
 * Top bar: the tab labels in HomeTab.entries order, then a 4dp gap and the profile button. A tap
 * on NOOK selects it when another tab is selected, and toggles a popup menu when NOOK is already
 * selected; while selected, NOOK also shows a rotating arrow. Lengths that use liveScale grow with
 * screen width against a 375dp base.
 */
@Composable
private fun HomeTopBar(
    selectedTab:       HomeTab,
    onTabSelected:     (HomeTab) -> Unit,
    onMyProfileClick:  () -> Unit,
    onReport:          () -> Unit,
    onClearContext:    () -> Unit,
    modifier:          Modifier = Modifier,
) {
    val activeColor   = ColorPalette.textPrimary
    // Unselected tabs use the same colour at half opacity.
    val inactiveColor = activeColor.copy(alpha = 0.5f)
    // includeFontPadding = false drops the extra font padding, so the 24sp line sits centred in
    // its 28dp box.
    val tabTextStyle = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    val density       = LocalDensity.current
    // Example: a 411dp-wide screen gives 411 / 375 ≈ 1.096, so the 9dp arrow becomes about 9.86dp
    // and the 149dp menu about 163dp.
    val liveScale     = LocalConfiguration.current.screenWidthDp / 375f
    // NOOK 메뉴 열림 여부와, 팝업 위치 계산에 쓰는 NOOK 탭 높이(px)
    val menuOpenState  = remember { mutableStateOf(false) }
    // menuOpenState is kept as an object so homeTopBarMenuItems can close the menu; menuOpen is a
    // delegated view of the same state.
    var menuOpen       by menuOpenState
    // Height in px of the NOOK label row, updated by onSizeChanged and used as the popup's
    // vertical offset.
    var menuHeightPx   by remember { mutableIntStateOf(0) }

    // Animates the arrow between 0 and 180 degrees as the menu opens and closes.
    val arrowRotation by animateFloatAsState(
        targetValue   = if (menuOpen) 180f else 0f,
        label         = "arrowRotation",
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(ColorPalette.background),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TOP_BAR_HEIGHT_DP)
                    .padding(horizontal = TOP_BAR_HORIZONTAL_PADDING_DP),
                verticalAlignment = Alignment.Top,
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(TOP_BAR_CONTENT_HEIGHT_DP),
                    horizontalArrangement = Arrangement.spacedBy(TAB_SPACING_DP),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HomeTab.entries.forEach { tab ->
                        val selected = tab == selectedTab

                        if (tab == HomeTab.NOOK) {
                            Box(
                                modifier = Modifier.wrapContentHeight(Alignment.CenterVertically),
                            ) {
                                // onSizeChanged comes first in the chain, so it measures the whole
                                // row, including its 4dp horizontal padding.
                                Row(
                                    modifier = Modifier
                                        .onSizeChanged { menuHeightPx = it.height }
                                        .clip(RoundedCornerShape(8.dp))
                                        // 선택되지 않았으면 탭 선택, 이미 선택된 상태면 메뉴 토글
                                        .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null,
                                            onClick = {
                                                if (!selected) onTabSelected(tab) else menuOpen = !menuOpen
                                            },
                                        )
                                        .padding(horizontal = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Box(
                                        modifier = Modifier.height(HOME_TAB_TEXT_CONTAINER_HEIGHT_DP),
                                        contentAlignment = Alignment.CenterStart,
                                    ) {
                                        // The arrow gets the same small y offset, so the text and
                                        // the arrow shift together.
                                        Text(
                                            modifier = Modifier.offset(y = NOOK_TAB_TEXT_VISUAL_OFFSET_Y_DP),
                                            text = stringResource(tab.labelResId),
                                            color = if (selected) activeColor
                                                    else inactiveColor,
                                            style = tabTextStyle,
                                        )
                                    }
                                }
                                // Placed at CenterEnd of the box and pushed right by offset, which
                                // does not change layout, so the arrow sits in the tab gap without
                                // widening the NOOK tab. Example at liveScale 1: the arrow is 9dp
                                // wide with an x offset of 13dp.
                                if (selected) {
                                    // 선택된 NOOK 탭에만 메뉴 상태에 따라 회전하는 드롭다운 화살표 표시
                                    Icon(
                                        painter = painterResource(R.drawable.ic_nook_dropdown_arrow),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .align(Alignment.CenterEnd)
                                            .offset(x = (9f * liveScale + 4f).dp, y = NOOK_TAB_TEXT_VISUAL_OFFSET_Y_DP)
                                            .size((9f * liveScale).dp)
                                            .rotate(arrowRotation),
                                        tint = activeColor,
                                    )
                                }
                                // 메뉴가 열리면 탭 아래에 Popup 으로 표시
                                if (menuOpen) {
                                    // Anchored to the NOOK box's top start and pushed down by the
                                    // row height plus 22dp minus 4dp. Example at density 3 with an
                                    // 84px row: 84 + 18dp × 3 = 138px. focusable = true lets
                                    // outside taps and back presses reach onDismissRequest;
                                    // clippingEnabled = false lets the popup extend past the
                                    // screen edges instead of being moved inside them.
                                    Popup(
                                        alignment = Alignment.TopStart,
                                        offset = IntOffset(
                                            x = 0,
                                            y = menuHeightPx + with(density) {
                                                (NOOK_MENU_TOP_GAP_DP - NOOK_MENU_SHADOW_OVERFLOW_COMPENSATION_DP).roundToPx()
                                            },
                                        ),
                                        onDismissRequest = { menuOpen = false },
                                        properties = PopupProperties(
                                            focusable = true,
                                            clippingEnabled = false,
                                        ),
                                    ) {
                                        // The menu receives the state object rather than a lambda
                                        // and closes the menu itself before running either action.
                                        homeTopBarMenuItems(
                                            s                = liveScale,
                                            onClearClipboard = onClearContext,
                                            onReport         = onReport,
                                            menuExpanded     = menuOpenState,
                                        )
                                    }
                                }
                            }
                        } else {
                            // The other tabs only select themselves; they have no menu and no
                            // arrow.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                    ) { onTabSelected(tab) }
                                    .padding(horizontal = 4.dp)
                                    .height(HOME_TAB_TEXT_CONTAINER_HEIGHT_DP),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    text = stringResource(tab.labelResId),
                                    color = if (selected) activeColor else inactiveColor,
                                    style = tabTextStyle,
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.width(4.dp))

                // Calls onMyProfileClick, which MainRoute wires to its onRequireLogin callback.
                NookCircleProfileButton(onClick = onMyProfileClick)
            }
        }
    }
}

/**
 * Body text for the microphone explanation dialog, held as a top-level value and passed as
 * TitleContentDialog content.
 */
private val microphoneContent: @Composable ColumnScope.() -> Unit = {
    TitleContentDialogBodyText(
        stringResource(R.string.permission_dialog_content_microphone)
    )
}

private fun isMenuExpanded(expanded: MutableState<Boolean>) = expanded.value

private fun setMenuExpanded(expanded: MutableState<Boolean>, value: Boolean) { expanded.value = value }

private fun selectedIntValue(state: MutableIntState): Int = state.intValue

fun homeUiState(state: State<HomeUiState>): HomeUiState = state.value

fun setTextFieldValue(
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    state.value = value
}

fun setDatePreset(
    state: MutableState<TaskQuickCreateDatePreset>,
    preset: TaskQuickCreateDatePreset,
) {
    state.value = preset
}

fun setLocalDate(
    state: MutableState<LocalDate>,
    date: LocalDate,
) {
    state.value = date
}

fun setBottomBarSlot(
    state: MutableState<TaskQuickCreateBottomBarSlot>,
    slot: TaskQuickCreateBottomBarSlot,
) {
    state.value = slot
}

fun setDurationPreset(
    state: MutableState<TaskQuickCreateDurationPreset>,
    preset: TaskQuickCreateDurationPreset,
) {
    state.value = preset
}

fun setQuickCreateTitle(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

fun setReminderPreset(
    state: MutableState<TaskQuickCreateReminderPreset>,
    preset: TaskQuickCreateReminderPreset,
) {
    state.value = preset
}

fun setQuickCreateNote(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

fun setSelectedMillis(
    state: MutableState<Long?>,
    value: Long?,
) {
    state.value = value
}

internal fun setReminderNotifGate(
    state: MutableState<TaskReminderNotifGate?>,
    value: TaskReminderNotifGate?,
) {
    state.value = value
}

fun setReminderPendingAction(
    state: MutableState<QuickCreateReminderPendingAction>,
    value: QuickCreateReminderPendingAction,
) {
    state.value = value
}

fun readQuickCreateTitle(state: State<String>): String = state.value

fun readVoiceInputState(state: State<VoiceInputState>): VoiceInputState = state.value

/** 点击当前已选项时切换菜单展开状态，否则切换到所点击的标签。 */
private fun onTabTapped(
    requestedTab: HomeTab,
    isSelected: Boolean,
    chooseTab: (HomeTab) -> Unit,
    menuExpanded: MutableState<Boolean>,
) {
    // Same rule as the inline NOOK click handler in HomeTopBar: a tap on the selected tab flips
    // the menu, and any other tap selects that tab.
    if (isSelected) {
        setMenuExpanded(menuExpanded, !isMenuExpanded(menuExpanded))
    } else {
        chooseTab(requestedTab)
    }
}

private fun setDraftText(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setSelectedIntValue(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun readFloat(state: State<Float>): Float = state.value

/**
 * Popup body with two equal rows, clear context and report. All sizes scale with s: at s = 1 the
 * card is 149 × 121dp with 27dp corners, an 11dp shadow and 13dp padding, so each row is (121 −
 * 26) / 2 = 47.5dp tall. The shadow comes before clip, so it is drawn around the rounded shape
 * rather than cut off by it.
 */
@Composable
private fun homeTopBarMenuItems(s: Float, onClearClipboard: () -> Unit, onReport: () -> Unit,
                                menuExpanded: MutableState<Boolean>) {
    val cornerRadius = (27 * s).dp
    val shadowElevation = (11 * s).dp
    Box(
        modifier = Modifier
            .width((149 * s).dp)
            .height((121 * s).dp)
            .shadow(
                elevation = shadowElevation,
                shape = RoundedCornerShape(cornerRadius),
                ambientColor = ColorPalette.black_alpha12,
                spotColor = ColorPalette.black_alpha12,
            )
            .clip(RoundedCornerShape(cornerRadius))
            .background(Color(0xFFF5F5F5)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding((13 * s).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val clearClipboard = stringResource(R.string.nook_menu_clear_context)
            val menuTextSize = (15 * s).sp
            val labelInteractionSource = remember { MutableInteractionSource() }
            // Closes the menu before running the action; remembered against the callback, so the
            // same lambda is reused until the callback changes.
            val onClear = remember(onClearClipboard) {
                {
                    setMenuExpanded(menuExpanded, false)
                    onClearClipboard()
                }
            }
            // weight(1f) on both rows splits the column height evenly, and wrapContentHeight
            // centres the single line inside its half.
            Text(
                text = clearClipboard,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .clickable(
                        interactionSource = labelInteractionSource,
                        indication = null,
                        onClick = onClear,
                    )
                    .wrapContentHeight(Alignment.CenterVertically),
                color = ColorPalette.textPrimary,
                fontSize = menuTextSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            val feedback = stringResource(R.string.nook_menu_report)
            val feedbackInteractionSource = remember { MutableInteractionSource() }
            val onFeedback = remember(onReport) {
                {
                    setMenuExpanded(menuExpanded, false)
                    onReport()
                }
            }
            Text(
                text = feedback,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .clickable(
                        interactionSource = feedbackInteractionSource,
                        indication = null,
                        onClick = onFeedback,
                    )
                    .wrapContentHeight(Alignment.CenterVertically),
                color = ColorPalette.textPrimary,
                fontSize = menuTextSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The quick-create sheets and dialogs: custom date, custom duration, custom reminder time, the
 * microphone explanation and the notification gate for reminders.
 */
@Composable
private fun QuickCreatePickersAndDialogs(
    context: Context,
    homeModel: HomeViewModel,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    quickDatePreset: MutableState<TaskQuickCreateDatePreset>,
    quickCustomDate: MutableState<LocalDate?>,
    quickDurationPreset: MutableState<TaskQuickCreateDurationPreset>,
    quickCustomDurationLabel: MutableState<String?>,
    quickReminderPreset: MutableState<TaskQuickCreateReminderPreset>,
    quickCustomReminderLabel: MutableState<String?>,
    showCalendarPicker: MutableState<Boolean>,
    showQuickCreateDurationPicker: MutableState<Boolean>,
    showQuickCreateReminderPicker: MutableState<Boolean>,
    showMicPermissionDialog: MutableState<Boolean>,
    quickCreateReminderNotifGate: MutableState<TaskReminderNotifGate?>,
    pendingQuickCreateReminderAfterNotif: MutableState<QuickCreateReminderPendingAction>,
    pendingQuickCreatePostNotifLaunch: MutableState<Boolean>,
    quickBottomBarSlot: MutableState<TaskQuickCreateBottomBarSlot>,
) {
    // today is taken on each recomposition. onConfirm below asks LocalDate.now() again, so a
    // confirm made after midnight is matched against the new day.
    val today = LocalDate.now()
    // The calendar sheet is composed only while it is open, unlike the duration and reminder
    // sheets below, which are always composed and receive visible.
    if (showCalendarPicker.value) {
        // Earlier days cannot be picked (minDate = today). The sheet opens on the current custom
        // date, or on today when none is set.
        PublisherCalendarBottomSheet(
            visible = true,
            title = stringResource(R.string.task_quick_create_calendar_title),
            initialDate = quickCustomDate.value ?: today,
            minDate = today,
            onDismiss = { setPanelVisible(showCalendarPicker, false) },
            onConfirm = { date ->
                // A picked date that matches a preset selects that preset instead of Custom.
                val preset = quickCreatePresetForPickedDate(date, LocalDate.now())
                quickDatePreset.value = preset
                quickCustomDate.value = if (preset == TaskQuickCreateDatePreset.Custom) date else null
                setPanelVisible(showCalendarPicker, false)
            },
        )
    }
    // On confirm, the picked minutes are formatted and mapped back to a preset and a label, so the
    // result is stored the same way as a tapped preset.
    TaskQuickCreateDurationPickerBottomSheet(
        visible = showQuickCreateDurationPicker.value,
        title = stringResource(R.string.task_quick_create_pick_duration_title),
        initialCustomDurationLabel = quickCustomDurationLabel.value,
        onDismiss = { setPanelVisible(showQuickCreateDurationPicker, false) },
        onConfirm = { minutes ->
            val (preset, label) = mapEstimatedDurationStringToQuickCreate(formatQuickCreateDurationMinutes(minutes))
            quickDurationPreset.value = preset
            quickCustomDurationLabel.value = label
            setPanelVisible(showQuickCreateDurationPicker, false)
        },
    )
    val dueDate = quickDatePreset.value.toQuickCreateDueDate(today, quickCustomDate.value)
    // The sheet is given the task's day, resolved from the current date preset and custom date. A
    // confirm always switches the reminder to Custom, with the formatted hour and minute as its
    // label.
    TaskReminderTimePickerBottomSheet(
        visible = showQuickCreateReminderPicker.value,
        title = stringResource(R.string.task_quick_create_pick_reminder_title),
        taskDate = dueDate,
        initialHourMinuteLabel = quickCustomReminderLabel.value,
        onDismiss = { setPanelVisible(showQuickCreateReminderPicker, false) },
        onConfirm = { hours, minutes ->
            quickReminderPreset.value = TaskQuickCreateReminderPreset.Custom
            quickCustomReminderLabel.value = formatTaskReminderHourMinute(hours, minutes)
            setPanelVisible(showQuickCreateReminderPicker, false)
        },
    )
    // Positional arguments: visibility, dismiss action, title, confirm label, cancel label, then
    // the confirm action, which hides the dialog and launches the system RECORD_AUDIO request,
    // then the cancel action.
    TitleContentDialog(
        showMicPermissionDialog.value,
        { setPermissionDialogVisible(showMicPermissionDialog, false) },
        stringResource(R.string.permission_dialog_title_microphone),
        stringResource(R.string.common_dialog_confirm),
        stringResource(R.string.common_dialog_cancel),
        { requestRecordPermission(micPermissionLauncher, showMicPermissionDialog) },
        { setPermissionDialogVisible(showMicPermissionDialog, false) },
        content = microphoneContent,
    )
    // Shown only while a gate is set. Dismissing keeps the reminder UI; confirming runs
    // handleReminderGate for that gate.
    quickCreateReminderNotifGate.value?.let { gate ->
        val dismissGate = {
            dismissQuickCreateReminderNotifGateKeepReminderUi(
                homeModel,
                quickCreateReminderNotifGate,
                pendingQuickCreateReminderAfterNotif,
                quickBottomBarSlot,
            )
        }
        TaskReminderNotifGateDialog(
            gate,
            dismissGate,
            { handleReminderGate(gate, context, quickCreateReminderNotifGate, pendingQuickCreatePostNotifLaunch) },
        )
    }
}

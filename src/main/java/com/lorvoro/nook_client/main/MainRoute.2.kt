package com.lorvoro.nook_client.main

import android.app.Activity
import android.app.Application
import android.util.Log
import android.view.Window
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

private const val MAIN_ROUTE_TAG = "MainRoute"

data class MainUiState(
    val isLoggedIn: Boolean = false,
    val isLoginStateReady: Boolean = false,
    val pendingHomeTabIndex: Int? = null,
    val pendingNookComposerText: String? = null,
    val pendingNookPlanType: String? = null,
    val pendingOnboardingQ1Text: String? = null,
    val pendingOnboardingQ2Text: String? = null
)

@Composable
fun MainRoute(
    onLoginClick: () -> Unit = {},
    onMyProfileClick: () -> Unit = {},
    onOpenNookWithText: (String?) -> Unit = {},
    onOpenNookWithPlanText: (String, String?) -> Unit = { _, _ -> },
    onOpenNookWithOnboardingAnswers: (String, String) -> Unit = { _, _ -> },
    refreshToken: Boolean = false,
    modifier: Modifier = Modifier,
    isLoginSuccess: Boolean = false,
    mainViewModel: MainViewModel = viewModel()
) {
    val context = LocalContext.current
    val view = LocalView.current

    // Changing refreshToken re-runs the refresh even when isLoginSuccess is unchanged.
    LaunchedEffect(isLoginSuccess, refreshToken) {
        if (isLoginSuccess) {
            val pendingHomeTab = HomeTabPreference.getPendingHomeTab(context)
            // A stored pending tab of "NOOK" makes the refreshed login state force the NOOK tab.
            mainViewModel.refreshLoginState(forceHomeTabNook = pendingHomeTab == "NOOK")
        } else {
            mainViewModel.refreshLoginState()
        }
    }

    CompositionLocalProvider(LocalNookRegisterOwnerOverlayHost provides mainViewModel) {
        BatterySettingsGuide(
            forceShow = mainViewModel.state.collectAsState().value.showBatterySettingsGuideOnce
        )
        // The owner sheet is shown only while a house id is set; dismissing it clears the id
        // through the view model.
        mainViewModel.state.collectAsState().value.nookRegisterOwnerSheetHouseId?.let { houseId ->
            NookRegisterOwnerSheetModal(
                houseId = houseId,
                onDismiss = { mainViewModel.hideNookRegisterOwnerOverlay() },
                onConfirm = { },
                forceViewerReadOnly = false
            )
        }
        MainScaffoldContent(
            state = mainViewModel.uiState.collectAsState().value,
            onMyProfileClick = onMyProfileClick,
            onPendingHomeTabConsumed = { mainViewModel.consumePendingHomeTab() },
            onPendingNookComposerTextConsumed = { mainViewModel.consumePendingNookComposerText() },
            onPendingOnboardingAnswersConsumed = { mainViewModel.consumePendingOnboardingAnswers() },
            window = (view.context as Activity).window
        )
    }
}

@Composable
private fun MainScaffoldContent(
    state: MainUiState,
    onMyProfileClick: () -> Unit,
    onPendingHomeTabConsumed: () -> Unit,
    onPendingNookComposerTextConsumed: () -> Unit,
    onPendingOnboardingAnswersConsumed: () -> Unit,
    window: Window
) {
    val context = LocalContext.current
    val application = context.applicationContext as Application

    var hasAppliedInitialTab by remember { mutableStateOf(false) }
    // A pending tab lets content render before the login state is ready, so a deep-linked tab does
    // not wait for the login check.
    val shouldRenderContent = state.pendingHomeTabIndex != null || state.isLoginStateReady

    val initialHomeTab =
        // 1. 비로그인 상태에서도 특화된 페이지(NOOK)로 이동 시도한 경우 처리
        if (state.pendingHomeTabIndex != null) {
            val tab = HomeTab.fromIndex(state.pendingHomeTabIndex!!)
            // A pending NOOK tab while logged out opens TASK first. The pending index stays set,
            // so the effect below can still switch to NOOK after login.
            if (tab == HomeTab.NOOK && !state.isLoggedIn) HomeTab.TASK else tab
        }
        // 2. 대기 중인 탭이 없다면 로그인 여부에 따른 디폴트 설정
        else if (state.isLoggedIn) HomeTab.NOOK
        else HomeTab.TASK

    // Keyed only on shouldRenderContent, so the view model is built once with the initial tab
    // computed at that moment. Later changes to initialHomeTab do not rebuild it; the effects
    // below switch tabs instead.
    val homeViewModel = remember(shouldRenderContent) {
        if (shouldRenderContent) HomeViewModel(initialSelectedTab = initialHomeTab) else null
    }

    val taskViewModel = remember(application) { TaskViewModel(application) }
    val chatViewModel: ChatViewModel = viewModel()

    // Runs once while this stays in composition. onDispose restores nothing, so the transparent
    // bar and dark icons remain after leaving.
    DisposableEffect(Unit) {
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        val insetsController = WindowInsetsControllerCompat(
            window,
            window.decorView
        )
        insetsController.isAppearanceLightStatusBars = true
        onDispose { }
    }

    // Plain background placeholder until either the login state is ready or a pending tab exists.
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
            // Leaves the pending index unconsumed. The effect is keyed on isLoggedIn, so it runs
            // again and applies NOOK once login completes.
            if (targetTab == HomeTab.NOOK && !state.isLoggedIn) return@LaunchedEffect

            // HomeViewModel의 탭 변경 로직 실행
            homeViewModel.selectTab(targetTab)
            onPendingHomeTabConsumed()
        }
    }

    // 로그인 상태가 준비되면 초기 홈 탭을 한 번 적용
    LaunchedEffect(state.isLoginStateReady, state.isLoggedIn, state.pendingHomeTabIndex) {
        val isReady = state.isLoginStateReady
        val isLoggedIn = state.isLoggedIn
        val pending = state.pendingHomeTabIndex
        val applied = hasAppliedInitialTab
        Log.d(MAIN_ROUTE_TAG, "initialTab effect: ready=$isReady loggedIn=$isLoggedIn pending=$pending applied=$applied")

        if (state.isLoginStateReady && !hasAppliedInitialTab) {
            // A pending tab overrides the default. The flag is still set so the default never
            // replaces the pending tab on a later run.
            if (state.pendingHomeTabIndex != null) {
                // pending 탭이 있으면 initialTab 적용은 건너뛰고 플래그만 세팅 (pendingHomeTab LaunchedEffect에서 처리하도록 함)
                hasAppliedInitialTab = true
                return@LaunchedEffect
            }

            // 현재 로그인 상태에 따른 기본 탭 결정 (로그인: NOOK, 비로그인: TASK)
            val tab = if (state.isLoggedIn) HomeTab.NOOK else HomeTab.TASK
            Log.d(MAIN_ROUTE_TAG, "apply initial home tab: $tab")
            homeViewModel.selectTab(tab)
            hasAppliedInitialTab = true
        }
    }

    // NOOK(챗봇) 입력 텍스트가 전달되면 자동 전송
    LaunchedEffect(state.pendingNookComposerText, homeState.selectedTab, state.isLoggedIn) {
        val rawText = state.pendingNookComposerText ?: return@LaunchedEffect
        Log.d(
            MAIN_ROUTE_TAG,
            "pendingNookText effect: hasText=${rawText.isNotBlank()} selectedTab=${homeState.selectedTab} isLoggedIn=${state.isLoggedIn}"
        )

        // Blank text is discarded and consumed so it is never sent.
        if (rawText.isBlank()) {
            onPendingNookComposerTextConsumed()
            return@LaunchedEffect
        }

        // 로그인 상태가 아니면 소비하지 않고 대기
        if (!state.isLoggedIn) {
            return@LaunchedEffect
        }

        // NOOK 탭(홈)이 아니면 이동 후 다시 시도되도록 대기
        if (homeState.selectedTab != HomeTab.NOOK) {
            homeViewModel.selectTab(HomeTab.NOOK)
            return@LaunchedEffect
        }

        // 입력 타입 플래그 반영
        val type = state.pendingNookPlanType
        // Any other value, including null, leaves the last-input flag as it was.
        when (type) {
            "sug" -> chatViewModel.markLastInputAsSug()
            "manual" -> chatViewModel.markLastInputAsManual()
        }

        // The composer text must be set before onSendMessage, which sends the current composer
        // contents.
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
        // With nothing to apply, the answers are left as they are and not consumed.
        if (q1.isNullOrBlank() && q2.isNullOrBlank()) return@LaunchedEffect
        if (!state.isLoggedIn) return@LaunchedEffect

        if (homeState.selectedTab != HomeTab.NOOK) {
            homeViewModel.selectTab(HomeTab.NOOK)
            return@LaunchedEffect
        }

        // Either answer may still be null or blank here; only the case where both are empty is
        // filtered out.
        chatViewModel.setOnboardingAnswers(q1, q2)
        onPendingOnboardingAnswersConsumed()
    }

    // 다크 테마 컬러 스킴
    val darkColorScheme = darkColorScheme()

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

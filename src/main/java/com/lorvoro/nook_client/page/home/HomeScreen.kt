/*
 * Shows a horizontal pager with one page per HomeTab entry and keeps it in step with
 * HomeViewModel's selectedTab in both directions. Swipes reach the view model when the pager
 * settles; tab selections made in code reach the pager through the selectedTab effect, which
 * animates to the page. Task's next-phase events and the NOOK content's finish callback switch
 * tabs only through the view model. When logged out, NOOK is forced back to TASK, pager scrolling
 * is off and a leftward drag opens login instead.
 */
package com.lorvoro.nook_client.page.home

import android.app.Application
import android.util.Log

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.PreviewScreenSizes

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel
import com.lorvoro.nook_client.page.home.task.TaskPage
import com.lorvoro.nook_client.page.home.task.TaskViewModel
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme

import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

private const val TAG = "HomeScreen"
/**
 * Applied only while a tab other than TASK is selected.
 */
private val PAGE_BG = ColorPalette.background

@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel = remember { HomeViewModel() },
    taskViewModel: TaskViewModel,
    chatViewModel: ChatViewModel? = null,
    isLoggedIn: Boolean = true,
    onNavigateToLogin: () -> Unit = {},
    scrollCalendarToCenterTrigger: Int = 0,
    onRequestScrollCalendarToCenter: () -> Unit = {},
    nookContent: @Composable (onNook1Finish: () -> Unit) -> Unit = { onNav ->
        NookTabContent(modifier = Modifier.fillMaxSize(), chatViewModel = chatViewModel, onNavigateToTask = onNav)
    }
) {
    val uiState by viewModel.uiState.collectAsState()
    // initialPage is read only on first composition; later tab changes move the pager through the
    // selectedTab effect.
    val pagerState = rememberPagerState(
        initialPage = uiState.selectedTab.index,
        pageCount = { HomeTab.entries.size }
    )
    val scope = rememberCoroutineScope()

    // task_page에서 Start next phase 탭 시 NOOK 탭으로 전환 + NOOK 1 시작 (ViewModel 이벤트 구독)
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this collection starts once and lasts as long as the composable.
        taskViewModel.startNextPhaseEvent.collect { payload ->
            viewModel.selectTab(HomeTab.NOOK)
            chatViewModel?.startNextPhase(payload)
        }
    }

    // 스와이프 등 pager가 페이지를 바꾼 경우 ViewModel 동기화 (NOOK 잠금은 selectedTab LaunchedEffect에서만 처리)
    LaunchedEffect(pagerState) {
        var prevPage = pagerState.settledPage
        // drop(1) skips the value present at start, so the existing page is not reported back as a
        // change; snapshotFlow also skips repeats of the same page.
        snapshotFlow { pagerState.settledPage }.drop(1).collect { page ->
            Log.d(TAG, "pager settledPage changed: page=$page prevPage=$prevPage selectedTab=${uiState.selectedTab}")
            // For example, settling from page 1 to page 0 asks the parent to recenter the
            // calendar.
            if (page == 0 && prevPage != 0) onRequestScrollCalendarToCenter()
            prevPage = page
            // Only settled pages are reported, so pages passed during an animation do not change
            // selectedTab.
            viewModel.setSelectedTabIndex(page)
        }
    }

    // 유저 미로그인 시 NOOK 탭 막기 (어떤 경로로 selectedTab이 되더라도 TASK로 되돌림)
    LaunchedEffect(uiState.selectedTab, isLoggedIn) {
        Log.d(TAG, "selectedTab effect: selectedTab=${uiState.selectedTab} isLoggedIn=$isLoggedIn currentPage=${pagerState.currentPage}")
        // Also keyed on isLoggedIn, so logging out while on NOOK sends the user back the same way.
        if (uiState.selectedTab == HomeTab.NOOK && !isLoggedIn) {
            Log.d(TAG, "blocked NOOK for logged-out user, navigate to login")
            onNavigateToLogin()
            viewModel.selectTab(HomeTab.TASK)
            // Launched in the remembered scope, not the effect's coroutine, because selectTab
            // restarts this effect and would cancel a scroll started inside it.
            if (pagerState.currentPage != 0) scope.launch { pagerState.scrollToPage(0) }
            return@LaunchedEffect
        }
        // After a swipe the pager is already on the selected page, so no animation is started.
        if (pagerState.currentPage != uiState.selectedTab.index) {
            Log.d(TAG, "animate pager to page=${uiState.selectedTab.index}")
            scope.launch { pagerState.animateScrollToPage(uiState.selectedTab.index) }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .then(if (uiState.selectedTab != HomeTab.TASK) Modifier.background(PAGE_BG) else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        // Pager scrolling is off when logged out, so this drag handler takes the user to login
        // instead.
        val swipeModifier = if (!isLoggedIn) {
            Modifier.pointerInput(Unit) {
                var totalDrag = 0f
                var consumed = false
                detectHorizontalDragGestures(
                    onDragStart = { totalDrag = 0f; consumed = false },
                    onHorizontalDrag = { change, dragAmount ->
                        totalDrag += dragAmount
                        if (!consumed) {
                            // dragAmount adds up over the drag: moves of -10, -10 and -5 give -25,
                            // below -24, so login opens once and consumed blocks repeats until the
                            // next drag starts.
                            val threshold = -24
                            if (totalDrag < threshold) {
                                consumed = true
                                onNavigateToLogin()
                            }
                        }
                        change.consume()
                    }
                )
            }
        } else Modifier
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .then(swipeModifier),
            beyondViewportPageCount = 1,
            userScrollEnabled = isLoggedIn
        ) { page ->
            when (HomeTab.fromIndex(page)) {
                // The page counts as visible only when the pager and the view model both point at
                // TASK, so it is false while a switch is under way.
                HomeTab.TASK -> TaskPage(
                    viewModel = taskViewModel,
                    scrollCalendarToCenterTrigger = scrollCalendarToCenterTrigger,
                    isTaskHomeVisible = pagerState.currentPage == HomeTab.TASK.index && uiState.selectedTab == HomeTab.TASK,
                    modifier = Modifier.fillMaxSize()
                )
                HomeTab.NOOK -> nookContent {
                    // 상세 flow 완료 시 TASK 탭으로 복귀 + task-list 재조회
                    taskViewModel.refreshWithSelectedDate(null)
                    // The selectedTab effect turns this into a pager animation back to TASK.
                    viewModel.selectTab(HomeTab.TASK)
                }
            }
        }
    }
}

@PreviewScreenSizes
@Composable
private fun HomeScreenPreview() {
    val context = LocalContext.current
    // The preview passes no chatViewModel, so the default NOOK content gets null.
    val taskViewModel = remember { TaskViewModel(context.applicationContext as Application) }
    NookclientTheme {
        HomeScreen(taskViewModel = taskViewModel, isLoggedIn = true, onNavigateToLogin = {})
    }
}

package com.lorvoro.nook_client.main

import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private const val TAG = "MainRoute"

private val TOP_BAR_HEIGHT_DP = 48.dp
/**
 * The content row is 8dp shorter than the 48dp top bar.
 */
private val TOP_BAR_CONTENT_HEIGHT_DP = 40.dp
private val TOP_BAR_HORIZONTAL_PADDING_DP = 16.dp
private val TAB_SPACING_DP = 27.dp
private val NOOK_MENU_TOP_GAP_DP = 22.dp
private val NOOK_MENU_SHADOW_OVERFLOW_COMPENSATION_DP = 4.dp
private val HOME_TAB_TEXT_CONTAINER_HEIGHT_DP = 28.dp
private val NOOK_TAB_TEXT_VISUAL_OFFSET_Y_DP = 1.dp

/**
 * Holds no state of its own; it passes the UI state, every callback and the window unchanged to
 * MainScaffoldContent.
 */
@Composable
fun MainRoute(
    uiState: MainUiState,
    onMyProfileClick: () -> Unit,
    onPendingHomeTabConsumed: () -> Unit,
    onPendingNookComposerTextConsumed: () -> Unit,
    onPendingOnboardingAnswersConsumed: () -> Unit,
    window: Window
) {
    MainScaffoldContent(
        state = uiState,
        onMyProfileClick = onMyProfileClick,
        onPendingHomeTabConsumed = onPendingHomeTabConsumed,
        onPendingNookComposerTextConsumed = onPendingNookComposerTextConsumed,
        onPendingOnboardingAnswersConsumed = onPendingOnboardingAnswersConsumed,
        window = window
    )
}

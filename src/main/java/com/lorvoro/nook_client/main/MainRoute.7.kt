package com.lorvoro.nook_client.main

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.home.HomeTab
import com.lorvoro.nook_client.ui.components.NookCircleProfileButton
import com.lorvoro.nook_client.ui.theme.ColorPalette

private val TOP_BAR_HEIGHT_DP             = 48.dp
private val TOP_BAR_CONTENT_HEIGHT_DP     = 40.dp
private val TOP_BAR_HORIZONTAL_PADDING_DP = 16.dp
private val TAB_SPACING_DP                = 27.dp
/** 탭 하단~메뉴 상단 간격. */
private val NOOK_MENU_TOP_GAP_DP = 22.dp

/**
 * 메뉴 그림자 여백 보정 — 팝업 y offset 에서 이만큼 뺀다.
 */
private val NOOK_MENU_SHADOW_OVERFLOW_COMPENSATION_DP = 4.dp

private val HOME_TAB_TEXT_CONTAINER_HEIGHT_DP = 28.dp

/**
 * NOOK 탭 텍스트와 드롭다운 화살표의 시각적 y 보정값.
 */
private val NOOK_TAB_TEXT_VISUAL_OFFSET_Y_DP: Dp = 1.dp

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
    // Unselected tabs use the primary text color at half opacity.
    val inactiveColor = activeColor.copy(alpha = 0.5f)
    // Without font padding, the 24sp line height fits predictably inside the 28dp text container.
    val tabTextStyle = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    val density       = LocalDensity.current
    // Sizes scale against a 375dp-wide screen; e.g. a 411dp screen gives 1.096, so the arrow
    // becomes about 9.9dp.
    val liveScale     = LocalConfiguration.current.screenWidthDp / 375f
    // NOOK 메뉴 열림 여부와, 팝업 위치 계산에 쓰는 NOOK 탭 높이(px)
    var menuOpen       by remember { mutableStateOf(false) }
    var menuHeightPx   by remember { mutableIntStateOf(0) }

    // Turns the arrow 180 degrees while the menu is open and animates back when it closes.
    val arrowRotation by animateFloatAsState(
        targetValue   = if (menuOpen) 180f else 0f,
        label         = "arrowRotation",
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(ColorPalette.background),
    ) {
        // The status bar inset is applied inside the Box, so the background fills the area behind
        // the status bar while the tabs sit below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars),
        ) {
            // The 48dp bar is top-aligned with 40dp of content, leaving 8dp of space below the
            // tabs and profile button.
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
                    // Tabs are drawn in HomeTab declaration order, and only NOOK has the dropdown
                    // menu.
                    HomeTab.entries.forEach { tab ->
                        val selected = tab == selectedTab

                        if (tab == HomeTab.NOOK) {
                            Box(
                                modifier = Modifier.wrapContentHeight(Alignment.CenterVertically),
                            ) {
                                // Measured with the 4dp horizontal padding included. The whole row
                                // is the tap target. Tapping an unselected NOOK tab only selects
                                // it; the menu toggles only once NOOK is selected.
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
                                        // Uses the same 1dp downward shift as the arrow so the
                                        // text and arrow stay level.
                                        Text(
                                            modifier = Modifier.offset(y = NOOK_TAB_TEXT_VISUAL_OFFSET_Y_DP),
                                            text = stringResource(tab.labelResId),
                                            color = if (selected) activeColor
                                                    else inactiveColor,
                                            style = tabTextStyle,
                                        )
                                    }
                                }
                                // The arrow is aligned to the Box's right edge, then pushed a
                                // further (9 * scale + 4)dp right, so its left edge sits 4dp past
                                // the text row. It draws outside the Box and does not change the
                                // tab's measured width or its 27dp spacing.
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
                                    // Anchored to the top-left of the NOOK tab Box. y = tab row
                                    // height plus (22dp gap - 4dp shadow margin); e.g. an 84px row
                                    // at density 3 gives 84 + 54 = 138px. menuHeightPx is set by
                                    // onSizeChanged during layout, so it already holds the row
                                    // height by the time a tap can open the menu.
                                    Popup(
                                        alignment = Alignment.TopStart,
                                        offset = IntOffset(
                                            x = 0,
                                            y = menuHeightPx + density.roundToPx(
                                                NOOK_MENU_TOP_GAP_DP - NOOK_MENU_SHADOW_OVERFLOW_COMPENSATION_DP
                                            ),
                                        ),
                                        onDismissRequest = { menuOpen = false },
                                        properties = PopupProperties(
                                            focusable = true,
                                            clippingEnabled = false,
                                        ),
                                    ) {
                                        // Inside this branch menuOpen is always true.
                                        nookMenuContent(
                                            scale          = liveScale,
                                            onClearContext = onClearContext,
                                            onReport       = onReport,
                                            menuOpen       = menuOpen,
                                        )
                                    }
                                }
                            }
                        } else {
                            // Same clip, padding and 28dp height as the NOOK tab, so all tab
                            // labels line up. Tapping always selects the tab.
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

                // The tab row takes all remaining width, leaving 4dp before the profile button.
                Spacer(Modifier.width(4.dp))

                NookCircleProfileButton(onClick = onMyProfileClick)
            }
        }
    }
}

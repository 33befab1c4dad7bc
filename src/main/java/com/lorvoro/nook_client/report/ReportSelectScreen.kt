/*
 * Draws the first step of a report flow, where the user picks one reason from grouped lists and
 * then continues. The screen keeps no selection of its own. The caller passes `selectedItem` in
 * and receives every change through `onSelectItem`, so what is shown always follows the caller's
 * state. A fixed toolbar and prompt sit at the top, the grouped reasons scroll in the middle, and
 * a Next button stays at the bottom. That button acts only while a reason is selected.
 * `ReportReasonRow` draws each reason and reveals its description when that reason is selected.
 */
package com.lorvoro.nook_client.report

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.report.data.ReportReasonItem
import com.lorvoro.nook_client.report.data.ReportReasons
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 신고 화면 1단계 — 사유 선택.
 */
@Composable
fun ReportSelectScreen(
    selectedItem: ReportReasonItem?,
    onSelectItem: (ReportReasonItem?) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // Remembered so the list keeps its scroll position when a tap changes the selection and the
    // screen recomposes.
    val scrollState = rememberScrollState()

    // The children stack in this order: toolbar, prompt, the list, then the button. Only the list
    // has `weight(1f)`, so it takes the height left over and the button stays pinned below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.background)
            // 콘텐츠가 상태바 아래에서 시작하도록 한다.
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {

        // ── 툴바(고정): 중앙 타이틀 + 좌측 원형 백버튼 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
        ) {
            // 백버튼 — 좌측 중앙
            NookCircleBackButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 18.dp),
            )
            // 타이틀 — 중앙 정렬
            Text(
                text = stringResource(R.string.chat_long_press_report),
                modifier = Modifier.align(Alignment.Center),
                color = ColorPalette.systemNoticeTitle,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // ── 설명(고정) ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp, end = 0.dp, top = 10.dp, bottom = 10.dp,
                ),
        ) {
            Text(
                text = stringResource(R.string.report_select_prompt),
                color = ColorPalette.systemNoticeContent,
                fontSize = 15.sp,
            )
        }

        // ── 사유 목록(스크롤) ──
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp),
        ) {
            // Leaves a 10dp gap above the first group title, matching the gap between a title and
            // its card.
            Spacer(Modifier.height(10.dp))
            // Groups and their items appear in the order `ReportReasons` lists them. Each group
            // draws a grey title, a white card of rows, and then a 20dp gap.
            for (group in ReportReasons.groups) {
                // 그룹 제목 — 회색
                Text(
                    text = stringResource(group.groupTitleRes),
                    color = ColorPalette.neutralA6A6A6,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(10.dp))
                // 그룹 카드 — 12dp 라운드 흰 컨테이너
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White),
                ) {
                    // `isSelected` compares with `==`, so the equality defined by
                    // `ReportReasonItem` decides which rows show as checked. Tapping a checked row
                    // sends null, which clears the selection. Tapping any other row sends that
                    // item, which replaces the previous choice.
                    group.items.forEachIndexed { index, item ->
                        val isSelected = selectedItem == item
                        // The row only reports taps through its callback. It shows the new state
                        // only after the caller passes a changed `selectedItem` back in.
                        ReportReasonRow(
                            item = item,
                            isSelected = isSelected,
                            onClick = { onSelectItem(if (isSelected) null else item) },
                        )
                        // A divider is drawn only between rows. For a group of 3 items, dividers
                        // follow indexes 0 and 1 but not 2, so the card's bottom edge stays clean.
                        if (index < group.items.size - 1) {
                            // 아이템 간 구분선, 좌측만 16dp inset
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 16.dp)
                                    .height(0.5.dp)
                                    .background(ColorPalette.systemNoticeTitle.copy(alpha = 0.1f)),
                            )
                        }
                    }
                }
                // This gap follows every group, including the last one. Together with the 8dp
                // spacer below, the last card ends up with 28dp of space beneath it.
                Spacer(Modifier.height(20.dp))
            }
            Spacer(Modifier.height(8.dp))
        }

        // ── 하단 고정 "다음" 버튼: 비선택=반투명/선택=진함, pill 모양 ──
        val enabled = selectedItem != null
        // Sits outside the scrolling column, so the button stays visible however long the list
        // grows.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 12.dp),
        ) {
            // When nothing is selected, the pill is drawn at half alpha to show that it is
            // disabled.
            val bitmapColor = if (enabled)
                ColorPalette.surfaceDark323234
            else ColorPalette.surfaceDark323234.copy(alpha = 0.5f)

            // The click modifier is attached only when a reason is selected. A disabled button
            // therefore ignores taps and shows no ripple, and `onNext` is only called while
            // `selectedItem` is non-null.
            val nextModifier = if (enabled) Modifier.clickable(onClick = onNext) else Modifier

            // `clip` comes before `background` and the click modifier, so both the fill and the
            // ripple stay inside the 30dp rounded pill.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(30.dp))
                    .background(bitmapColor)
                    .then(nextModifier),
                contentAlignment = Alignment.Center,
            ) {
                // The label's alpha matches the pill: full white when enabled, half alpha when
                // disabled.
                Text(
                    text = stringResource(R.string.report_next),
                    color = if (enabled) Color.White else Color.White.copy(alpha = 0.5f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * 사유 행: [제목] + 우측 선택 원(ic_radio_unchecked/checked, 20dp),
 * 선택 시 설명 펼침.
 */
@Composable
private fun ReportReasonRow(
    item: ReportReasonItem,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // `clickable` is applied before `padding`, so the whole row, including its 16dp padding,
    // responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        // The title's `weight(1f)` takes the width left after the 12dp spacer and the 20dp icon. A
        // long title wraps instead of pushing the radio icon out of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(item.titleRes),
                modifier = Modifier.weight(1f),
                color = ColorPalette.systemNoticeTitle,
                fontSize = 17.sp,
            )
            Spacer(Modifier.width(12.dp))
            // 선택 원 — 라디오 드로어블 원색 그대로 (20dp)
            Icon(
                painter = painterResource(
                    if (isSelected) R.drawable.ic_radio_checked
                    else R.drawable.ic_radio_unchecked
                ),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.Unspecified,
            )
        }
        // The description expands when the row becomes selected and shrinks when it is deselected.
        // When the selection moves to another row, the old row collapses while the new one
        // expands.
        AnimatedVisibility(
            visible = isSelected,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            // The 32dp end padding equals the 12dp spacer plus the 20dp icon. This makes the
            // description end at the same edge as the title above it.
            Text(
                text = stringResource(item.descriptionRes),
                modifier = Modifier.padding(top = 8.dp, end = 32.dp),
                color = ColorPalette.textAuxiliary,
                fontSize = 13.sp,
            )
        }
    }
}

/*
 * Renders one multiple-choice question: a scrolling area with the question text and one tappable
 * card per option, plus a bottom bar with two circular arrow buttons. Neither composable holds
 * selection state. The caller keeps selectedIndex and passes it to both. A tap on a card reports
 * that card's list index through onOptionSelected, and the caller then recomposes with the new
 * index. The selected card gets a theme-colored border and label, and the next button stays
 * disabled until selectedIndex is non-null.
 */
package com.lorvoro.nook_client.page.evaluation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.evaluation.data.RawOption
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/**
 * 문항(선택지)용 내용 영역. 세로 스크롤되며, 스크롤바는 보이지 않음.
 */
@Composable
fun QuestionSelectionScrollContent(
    modifier: Modifier = Modifier,
    questionText: String,
    options: List<RawOption>,
    selectedIndex: Int?,
    onOptionSelected: (Int) -> Unit,
    bottomAvoidHeight: Dp = 0.dp,
) {
    // The scroll position is remembered across recompositions, so changing the selection does not
    // jump the list back to the top.
    val scrollState = rememberScrollState()
    // 길이가 넘으면 스크롤 (title 16sp Medium, label 13sp, body 14sp Medium)
    val labelStyle = MaterialTheme.typography.bodyMedium.copy(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
    // Both styles are built once per composition outside the option loop; each card only copies
    // them with its own color.
    val bodyStyle = MaterialTheme.typography.bodyMedium.copy(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
    // verticalScroll comes before the padding modifiers, so the 16dp sides and the 24dp bottom lie
    // inside the scrolled content and move with it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(scrollState)
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 질문 문구: 16sp Medium, 좌측 바 + top 20dp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A 3x18dp accent bar with rounded ends, top-aligned with the first line of the
            // question text.
            Box(
                modifier = Modifier
                    .size(width = 3.dp, height = 18.dp)
                    .background(ColorPalette.onlineAccent, RoundedCornerShape(2.dp))
            )
            Spacer(modifier = Modifier.size(8.dp))
            Text(
                text = questionText,
                color = ColorPalette.profileTextPrimary,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
        // Fixed 32dp gap between the question and the first option card.
        Spacer(modifier = Modifier.height(32.dp))

        // idx is both the value sent to onOptionSelected and the value compared with
        // selectedIndex, so selectedIndex must index into this same list. An empty list shows only
        // the question.
        options.forEachIndexed { idx, option ->
            val rawLabel = option.label ?: option.value ?: ('A' + idx).toString()
            // The label falls back from label to value to a letter from the index (idx 2 gives
            // "C"), and only its first character is shown, so a label "Yes" shows "Y". Because ?:
            // only replaces null, an empty label stays empty and shows no character.
            val optionLabel = stringResource(R.string.eval_option_label, rawLabel.take(1))
            // A null option text renders as an empty line, and the card keeps its height for the
            // label.
            val optionText = option.text ?: ""
            // A null selectedIndex matches no card, so nothing is highlighted.
            val isSelected = selectedIndex == idx
            // The 2dp border is always drawn. Unselected cards use a transparent color, so
            // selecting a card changes only the color.
            val strokeColor = if (isSelected) ColorPalette.theme else Color.Transparent
            val labelColor = if (isSelected) ColorPalette.theme else ColorPalette.planSubtitle
            // The bottom padding comes before clip, border and clickable, so the 16dp gap between
            // cards is outside the rounded, bordered, tappable area. The last card gets no gap.
            // Clicking after clip keeps the touch feedback inside the rounded shape.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = if (idx < options.lastIndex) 16.dp else 0.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .border(2.dp, strokeColor, RoundedCornerShape(12.dp))
                    .clickable(onClick = { onOptionSelected(idx) }),
                contentAlignment = Alignment.TopStart,
            ) {
                // Inner 22dp/14dp padding keeps the label and body text away from the 2dp border.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 14.dp),
                ) {
                    // A., B., … 레이블: 13sp Medium, 선택 시 테마 색
                    Text(
                        text = optionLabel,
                        style = labelStyle.copy(color = labelColor),
                    )
                    // 6dp between the letter label and the option body.
                    Spacer(modifier = Modifier.height(6.dp))
                    // 선택지 본문: 14sp Medium
                    Text(
                        text = optionText,
                        style = bodyStyle.copy(color = ColorPalette.textPrimary),
                    )
                }
            }
        }
        // The spacer is added only for positive values. It adds scrollable space after the last
        // card, so the caller can let that card scroll clear of anything drawn over the bottom
        // edge.
        if (bottomAvoidHeight > 0.dp) Spacer(modifier = Modifier.height(bottomAvoidHeight))
    }
}

/**
 * 문항 선택 화면 하단 버튼: 이전 / (원 안 다음 화살표로) 다음 또는 제출.
 */
@Composable
fun QuestionSelectionBottomBar(
    isFirst: Boolean,
    selectedIndex: Int?,
    onPrev: () -> Unit,
    onNextOrSubmit: () -> Unit,
) {
    // SpaceBetween pushes the previous button to the left and the next button to the right, each
    // inset 47dp from the edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 47.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 40dp 원 + 그림자 + 투명 그라디언트, ic_arrow_left/right 17dp
        val prevInteractionSource = remember { MutableInteractionSource() }
        // The circle is layered: a shadow, then a clip, then a neutral fill, then a white gradient
        // fading from the top-left corner. indication = null removes the ripple, so the only sign
        // of the enabled state is the icon tint. The button is disabled on the first question.
        Box(
            modifier = Modifier
                .size(40.dp)
                .shadow(
                    elevation = 3.dp,
                    shape = CircleShape,
                    ambientColor = ColorPalette.surfaceNeutralF7,
                    spotColor = ColorPalette.black_alpha05,
                )
                .clip(CircleShape)
                .background(ColorPalette.surfaceNeutralF7)
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.65f),
                            Color.White.copy(alpha = 0f),
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(40f, 40f),
                    )
                )
                .clip(CircleShape)
                .clickable(
                    interactionSource = prevInteractionSource,
                    indication = null,
                    enabled = !isFirst,
                    onClick = onPrev,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The grey tint mirrors enabled = !isFirst, so the arrow looks inactive when tapping
            // does nothing.
            Icon(
                painter = painterResource(id = R.drawable.ic_arrow_left),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = if (isFirst) ColorPalette.planSubtitle else ColorPalette.textPrimary,
            )
        }
        // Each button has its own interaction source, so presses on one do not affect the other.
        val nextInteractionSource = remember { MutableInteractionSource() }
        // 선택 안 한 문항은 다음/제출 불가
        val isDisabled = selectedIndex == null
        // Built the same way as the previous button. One callback serves both "next" and "submit",
        // and the caller decides which applies. The button is enabled only while some option is
        // selected.
        Box(
            modifier = Modifier
                .size(40.dp)
                .shadow(
                    elevation = 3.dp,
                    shape = CircleShape,
                    ambientColor = ColorPalette.surfaceNeutralF7,
                    spotColor = ColorPalette.black_alpha05,
                )
                .clip(CircleShape)
                .background(ColorPalette.surfaceNeutralF7)
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.65f),
                            Color.White.copy(alpha = 0f),
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(40f, 40f),
                    )
                )
                .clip(CircleShape)
                .clickable(
                    interactionSource = nextInteractionSource,
                    indication = null,
                    enabled = !isDisabled,
                    onClick = onNextOrSubmit,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_arrow_right),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = if (isDisabled) ColorPalette.planSubtitle else ColorPalette.textPrimary,
            )
        }
    }
    // This spacer is emitted after the Row into the caller's layout, so it adds 29dp below the bar
    // only when the parent stacks its children vertically.
    Spacer(modifier = Modifier.height(29.dp))
}

/**
 * The preview wraps an empty body in the theme, so it renders no question content.
 */
@Preview(showBackground = true)
@Composable
private fun QuestionSelectionContentPreview() {
    NookclientTheme {
    }
}

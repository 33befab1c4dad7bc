/*
 * Renders the single-choice answer area of an onboarding survey step. Question index 1 lists Q1
 * cards built from config1Options, and any other index lists the options of the given
 * Survey2Variant as radio rows. Selection is read from OnboardingV2UiState and never kept locally.
 * Each tap becomes an OnboardingAction passed to onAction, so a highlight moves only after the
 * caller supplies a new state. Both kinds of item share the card styling, the animated border and
 * the color constants at the end of the file.
 */
package com.lorvoro.nook_client.onboarding.newflow.ui.survey

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.onboarding.newflow.OnboardingAction
import com.lorvoro.nook_client.onboarding.newflow.OnboardingV2UiState
import com.lorvoro.nook_client.onboarding.newflow.data.Q1Option
import com.lorvoro.nook_client.onboarding.newflow.data.Survey2Variant
import com.lorvoro.nook_client.onboarding.newflow.ui.common.noRippleClickable

/**
 * 客观题答案区（单选）。
 *
 * - [qIndex] 为 1 时显示 Q1 选项卡片，否则显示 [variant] 的 Q2 选项行。
 * - 卡片水平 padding 24，选中卡带 soft shadow。
 */
@Composable
fun ChoiceBody(
    qIndex: Int,
    state: OnboardingV2UiState,
    variant: Survey2Variant?,
    config1Options: List<Q1Option>,
    onAction: (OnboardingAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Spacing of 16dp separates consecutive cards or rows but adds nothing before the first or
    // after the last.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Only the value 1 selects the Q1 branch; 0, 2 or any other index falls through to the Q2
        // branch.
        when (qIndex) {
            1 -> {
                // An empty option list renders an empty column instead of failing.
                config1Options.forEach { option ->
                    val selected = state.q1OptionId == option.id
                    Q1OptionCard(
                        option = option,
                        selected = selected,
                        onClick = {
                            // 再次点击已选项则取消选择
                            val next = if (state.q1OptionId == option.id) null else option.id
                            onAction(OnboardingAction.SelectQ1(next))
                        },
                    )
                }
            }
            else -> {
                // With a null variant, or a variant whose options are null, nothing is drawn and
                // no action can be sent.
                variant?.options?.forEach { opt ->
                    val text = opt.text
                    val selected = state.q2OptionId == opt.id
                    // Unlike Q1, tapping an already selected row sends the same id again, so a Q2
                    // choice can be changed but never cleared here.
                    Q2OptionRow(
                        text = text,
                        selected = selected,
                        onClick = { onAction(OnboardingAction.SelectQ2(opt.id)) },
                    )
                }
            }
        }
    }
}

/**
 * The card keeps a fixed 88dp height, and its long-text behaviour depends only on the available
 * width left by the 24dp side insets.
 */
@Composable
private fun Q1OptionCard(
    option: Q1Option,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The border color animates between the two constants whenever selected flips, instead of
    // switching in a single frame.
    val borderColor = animateColorAsState(
        targetValue = if (selected) BORDER_SELECTED else BORDER_UNSELECTED,
        label = "q1Border",
    )
    // Modifier order matters here. The outer horizontal padding comes first, so shadow,
    // background, border and tap area all sit 24dp inside the screen edges. The padding(start =
    // 20.dp) comes last, so it only insets the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .height(88.dp)
            .then(
                if (selected) {
                    // The shadow is chained before background, so the opaque white card is drawn
                    // over it.
                    Modifier.softShadow(
                        color = SHADOW_SELECTED,
                        offsetY = 6.dp,
                        blurRadius = 12.dp,
                        cornerRadius = 24.dp,
                    )
                } else Modifier
            )
            .background(CARD_BG, RoundedCornerShape(24.dp))
            .border(1.5.dp, borderColor.value, RoundedCornerShape(24.dp))
            .noRippleClickable(onClick = onClick)
            .padding(start = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The emoji sits in a fixed 39dp box, so the title column always starts 39 + 11 = 50dp
        // after the inner start padding.
        Box(
            modifier = Modifier.size(39.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = option.emoji, fontSize = 39.sp)
        }
        Spacer(Modifier.width(11.dp))
        // weight(1f) gives the text column all remaining width after the emoji box and spacer.
        Column(
            modifier = Modifier.weight(1f).padding(end = 16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = option.title,
                color = TEXT_TITLE,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 22.sp,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = option.subtitle,
                color = TEXT_SUBTITLE,
                fontSize = 13.sp,
                fontWeight = FontWeight.Light,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Same structure as Q1OptionCard, but 64dp tall, with a radio dot instead of an emoji and no
 * subtitle.
 */
@Composable
private fun Q2OptionRow(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Uses its own animation label so the two border animations can be told apart in tooling.
    val borderColor = animateColorAsState(
        targetValue = if (selected) BORDER_SELECTED else BORDER_UNSELECTED,
        label = "q2Border",
    )
    // The clickable modifier follows border and background, so the whole rounded card is the tap
    // target, excluding the outer 24dp margin.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .height(64.dp)
            .then(
                if (selected) Modifier.softShadow(
                    color = SHADOW_SELECTED, offsetY = 6.dp, blurRadius = 12.dp, cornerRadius = 24.dp,
                ) else Modifier,
            )
            .background(CARD_BG, RoundedCornerShape(24.dp))
            .border(1.5.dp, borderColor.value, RoundedCornerShape(24.dp))
            .noRippleClickable(onClick = onClick)
            .padding(start = 24.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot takes the same selected flag as the border, so both highlights always agree.
        RadioDot(selected = selected)
        Spacer(Modifier.width(6.dp))
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = TEXT_Q2,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 16.sp,
        )
    }
}

/**
 * The ring switches color instantly, unlike the animated card border.
 */
@Composable
private fun RadioDot(selected: Boolean) {
    Box(
        modifier = Modifier
            .size(18.dp)
            .background(Color.Transparent, CircleShape)
            .border(
                1.5.dp,
                if (selected) BORDER_SELECTED else Color(0x59000000),
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The inner 9dp dot is half the 18dp ring and is only composed when selected.
        if (selected) {
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .background(BORDER_SELECTED, CircleShape),
            )
        }
    }
}

private val CARD_BG = Color.White
private val BORDER_SELECTED = Color(0xFF383838)
/**
 * ARGB alpha 0x14 is 20/255, about 8% black, giving unselected cards a faint outline.
 */
private val BORDER_UNSELECTED = Color(0x14000000)
private val TEXT_TITLE = Color(0xFF383838)
private val TEXT_SUBTITLE = Color(0xFF6B6B6B)
private val TEXT_Q2 = Color(0xFF424242)
/**
 * Alpha 0x33 is 51/255, so the selected shadow draws at about 20% opacity.
 */
private val SHADOW_SELECTED = Color(0x33E3A99A)

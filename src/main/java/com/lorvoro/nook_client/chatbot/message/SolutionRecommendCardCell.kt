/*
 * Draws the solution recommendation card from message.solutionRecommendCard: a column of
 * SolutionOptionBlock cards, one per option, followed by a tappable list of next-step suggestions.
 * Each option block shows only the sections whose text is non-blank or whose list is non-empty.
 * Recommended options get a theme-colored border and a badge. Taps go straight to the caller: a
 * suggestion sends its own string to onActionClick, and a case card sends the case object to
 * onCaseClick.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.SolutionExperienceCase
import com.lorvoro.nook_client.chatbot.model.SolutionOption
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * The solution recommendation card: one block per option (score, reasons, biggest risk, the
 * consideration and similar cases), then the next-step suggestions. Tapping a suggestion sends it
 * through [onActionClick]; tapping a case reports it through [onCaseClick].
 */
@Composable
fun SolutionRecommendCardCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    onActionClick: (String) -> Unit = {},
    onCaseClick: (SolutionExperienceCase) -> Unit = {},
) {
    // A message without a recommendation card renders nothing.
    val card = message.solutionRecommendCard ?: return
    val scale = LocalScreenScale.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * scale).dp, vertical = (6 * scale).dp),
        verticalArrangement = Arrangement.spacedBy((12 * scale).dp),
    ) {
        card.options.forEach { option ->
            SolutionOptionBlock(option, scale, onCaseClick)
        }
        // The whole suggestion section, title and guide included, is skipped when there are no
        // action items. A blank title or guide still takes a Text slot.
        if (card.actionItems.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy((8 * scale).dp)) {
                Text(
                    text = card.actionTitle,
                    color = ColorPalette.textPrimary,
                    fontSize = (16 * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = card.actionGuideText,
                    color = ColorPalette.textAuxiliary,
                    fontSize = (13 * scale).sp,
                )
                // Each suggestion passes its own text to onActionClick. clickable sits inside the
                // clip, so the rounded tinted area is the tap target.
                card.actionItems.forEach { action ->
                    Text(
                        text = action,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape((14 * scale).dp))
                            .background(ColorPalette.themeTintBg)
                            .clickable { onActionClick(action) }
                            .padding(horizontal = (14 * scale).dp, vertical = (10 * scale).dp),
                        color = ColorPalette.theme,
                        fontSize = (14 * scale).sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws one option as a bordered card, with its sections in a fixed order: title row, subtitle,
 * reasons, biggest risk, consideration, cases.
 */
@Composable
private fun SolutionOptionBlock(
    option: SolutionOption,
    scale: Float,
    onCaseClick: (SolutionExperienceCase) -> Unit,
) {
    val shape = RoundedCornerShape((18 * scale).dp)
    // The border uses the theme color for recommended options and borderSlateF1F5F9 for the rest.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border((1 * scale).dp, if (option.isRecommended) ColorPalette.theme else ColorPalette.borderSlateF1F5F9, shape)
            .background(ColorPalette.white)
            .padding((14 * scale).dp),
        verticalArrangement = Arrangement.spacedBy((6 * scale).dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = option.title,
                modifier = Modifier.weight(1f),
                color = ColorPalette.textPrimary,
                fontSize = (15 * scale).sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Recommended options get a fixed badge label between title and score; the title's
            // weight(1f) pushes both to the right edge.
            if (option.isRecommended) {
                Text(
                    text = "\u63a8\u8350",
                    modifier = Modifier
                        .clip(RoundedCornerShape((8 * scale).dp))
                        .background(ColorPalette.theme)
                        .padding(horizontal = (6 * scale).dp, vertical = (2 * scale).dp),
                    color = Color.White,
                    fontSize = (11 * scale).sp,
                )
            }
            // The score is string-interpolated as is, so its type's own toString decides the
            // format.
            Text(
                text = "${option.recommendScore}",
                modifier = Modifier.padding(start = (8 * scale).dp),
                color = ColorPalette.theme,
                fontSize = (18 * scale).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (option.subtitle.isNotBlank()) {
            Text(option.subtitle, color = ColorPalette.textAuxiliary, fontSize = (13 * scale).sp)
        }
        // The reasons heading shows only when there are reasons and the heading is non-blank. Each
        // reason gets its own line behind a fixed marker character.
        if (option.reasons.isNotEmpty()) {
            if (option.reasonSectionTitle.isNotBlank()) {
                Text(option.reasonSectionTitle, color = ColorPalette.textPrimary, fontSize = (13 * scale).sp, fontWeight = FontWeight.Medium)
            }
            option.reasons.forEach { reason ->
                Text("\u2022 $reason", color = ColorPalette.textPrimary, fontSize = (13 * scale).sp)
            }
        }
        // The biggest risk shows in the error color, without a heading.
        if (option.maxRisk.isNotBlank()) {
            Text(option.maxRisk, color = ColorPalette.errorRedE53935, fontSize = (13 * scale).sp)
        }
        // The same rule as for reasons applies: with no consideration text there is no heading
        // either, even if considerationTitle is set.
        if (option.consideration.isNotBlank()) {
            if (option.considerationTitle.isNotBlank()) {
                Text(option.considerationTitle, color = ColorPalette.textPrimary, fontSize = (13 * scale).sp, fontWeight = FontWeight.Medium)
            }
            Text(option.consideration, color = ColorPalette.textPrimary, fontSize = (13 * scale).sp)
        }
        // Each similar case is its own tappable gray card that hands the case object to
        // onCaseClick.
        option.cases.forEach { case ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape((12 * scale).dp))
                    .background(ColorPalette.surfaceGrayF5F5F5)
                    .clickable { onCaseClick(case) }
                    .padding((10 * scale).dp),
            ) {
                // A blank metadata title falls back to the case scene, cut to one line with an
                // ellipsis. The summary below allows two lines and is left out when blank.
                Text(
                    text = case.metadata.title.ifBlank { case.scene },
                    color = ColorPalette.textPrimary,
                    fontSize = (13 * scale).sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (case.metadata.summary.isNotBlank()) {
                    Text(
                        text = case.metadata.summary,
                        color = ColorPalette.textAuxiliary,
                        fontSize = (12 * scale).sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

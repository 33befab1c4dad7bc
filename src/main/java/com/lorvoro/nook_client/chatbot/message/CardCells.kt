/*
 * Draws three kinds of chat message cards from a ChatMessage: a round tag card, a suggestion list
 * and a task recommend list. Each composable reads its own nullable card field and draws nothing
 * when that field is null. Sizes and font sizes are multiplied by the LocalScreenScale value, so
 * at scale 1.5 a 20-unit corner becomes 30 dp. No composable here changes any data. Every tap is
 * passed to a caller lambda, so the host decides what a tag, item, refresh or notification tap
 * does. The two list cells use the same layout: a header with a refresh link, then rows with gaps
 * between them but not after the last one.
 */
package com.lorvoro.nook_client.chatbot.message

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.RoundTagAction
import com.lorvoro.nook_client.chatbot.model.SuggestionCardItem
import com.lorvoro.nook_client.chatbot.model.TaskRecommendItem
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Shows message.roundTagCard in one of two forms. When isAccept is true it shows a confirmation
 * banner, plus a notification prompt if notifications are off. Otherwise it shows one tappable
 * pill for each item. Tag taps report the item's action, its label and the owning message id, so
 * the caller can tell which message the tag came from.
 */
@Composable
fun RoundTagCardCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    onTagClick: (RoundTagAction, String, String) -> Unit = { _, _, _ -> },
    onViewTask: () -> Unit = {},
    isNotificationEnabled: Boolean = true,
    onEnableNotification: () -> Unit = {}
) {
    // Every size below is this value times a base number, so the whole card grows or shrinks
    // together.
    val scale = LocalScreenScale.current
    // The four strings are read before the null check below, so they are resolved even when the
    // cell then draws nothing.
    val addedLabel = stringResource(R.string.chat_round_tag_ok_added)
    val viewTask = stringResource(R.string.chatbot_action_view_short)
    val notifEnable = stringResource(R.string.chat_enable_notification_prompt)
    val toOpen = stringResource(R.string.task_yesterday_completed_btn_open)
    // With no roundTagCard the function returns before emitting any layout, so the cell takes no
    // space in the list.
    val card = message.roundTagCard ?: return

    // systemCallCmd 为 "Expanded" 时不显示
    if (card.systemCallCmd == "Expanded") return

    // isAccept chooses the layout. Only the accepted form uses onViewTask and
    // onEnableNotification, and only the other form uses onTagClick.
    if (card.isAccept) {
        // 接受状态 - 显示任务添加成功卡片
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = (30 * scale).dp)
                .padding(top = (6 * scale).dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Success Header Card
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 17.5.dp,
                        shape = RoundedCornerShape((20 * scale).dp),
                        ambientColor = ColorPalette.black_alpha1A,
                        spotColor = ColorPalette.black_alpha1A
                    )
                    .clip(RoundedCornerShape((20 * scale).dp))
                    .border((1 * scale).dp, ColorPalette.theme_alpha69, RoundedCornerShape((20 * scale).dp))
                    .background(ColorPalette.themeTintBg)
                    .clickable(onClick = onViewTask)
                    .padding(horizontal = (30 * scale).dp, vertical = (10 * scale).dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The added label sits at the left of the banner. SpaceBetween pushes the
                // view-task group to the right edge. The whole banner row, not just the arrow,
                // calls onViewTask.
                Text(
                    text = addedLabel,
                    color = ColorPalette.theme,
                    fontSize = (16 * scale).sp
                )
                // 右侧显示"查看任务"及箭头
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy((10 * scale).dp)
                ) {
                    // This text and the arrow sit 10 × scale dp apart and act as one visual link,
                    // but only the outer row handles the tap.
                    Text(
                        text = viewTask,
                        color = ColorPalette.theme,
                        fontSize = (16 * scale).sp
                    )
                    // contentDescription is null, so screen readers skip the arrow and read only
                    // the text beside it.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size((14 * scale).dp),
                        tint = ColorPalette.theme
                    )
                }
            }

            // 通知提示（如果未开启）
            if (!isNotificationEnabled) {
                // The gap and the prompt row appear only when isNotificationEnabled is false. When
                // it is true, the banner is the last thing in the column.
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.height((8 * scale).dp))
                // This row has no fillMaxWidth. It wraps its content and is centred by the parent
                // column's CenterHorizontally.
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This prompt text is not clickable. Only the text after it starts
                    // onEnableNotification.
                    Text(
                        text = notifEnable,
                        color = ColorPalette.textBody545_alpha4D,
                        fontSize = (12 * scale).sp
                    )
                    // This 4 × scale dp gap is the only space between the prompt and its action.
                    // For example, at scale 1.0 it is 4 dp.
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width((4 * scale).dp))
                    // Medium weight and the theme colour set the tappable word apart from the
                    // dimmed prompt before it.
                    Text(
                        text = toOpen,
                        modifier = Modifier.clickable(onClick = onEnableNotification),
                        color = ColorPalette.theme,
                        fontSize = (12 * scale).sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    } else {
        // 建议状态 - 显示圆形标签
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = (16 * scale).dp)
                .padding(top = 0.dp, bottom = (10 * scale).dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Pills stack vertically with no spacer between them. If items is empty, only the
            // column's bottom padding of 10 × scale dp remains.
            card.items.forEach { item ->
                Box(
                    modifier = Modifier
                        .width((154 * scale).dp)
                        .height((44 * scale).dp)
                        .shadow(
                            elevation = 10.dp,
                            shape = RoundedCornerShape((24 * scale).dp),
                            ambientColor = ColorPalette.theme_alpha33,
                            spotColor = ColorPalette.theme_alpha33
                        )
                        .clip(RoundedCornerShape((24 * scale).dp))
                        .background(ColorPalette.theme)
                        .clickable { onTagClick(item.action, item.label, message.id) },
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy((8 * scale).dp)
                    ) {
                        // The plus sign is a literal text glyph, not an icon, so it scales with
                        // the font size.
                        Text(
                            text = "+",
                            color = Color.White,
                            fontSize = (14 * scale).sp,
                            fontWeight = FontWeight.Medium
                        )
                        // Long labels are not clipped or ellipsised. The pill width is fixed at
                        // 154 × scale dp (231 dp at scale 1.5), so extra text is limited only by
                        // that box.
                        Text(
                            text = item.label,
                            color = Color.White,
                            fontSize = (14 * scale).sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows message.suggestionCardList as a titled panel with one tappable row for each item. A row
 * tap passes the whole SuggestionCardItem to onItemClick. The refresh link calls onRefresh without
 * arguments, and any new items must come back through a new message.
 */
@Composable
fun SuggestionCardListCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    onItemClick: (SuggestionCardItem) -> Unit = {},
    onRefresh: () -> Unit = {}
) {
    val scale = LocalScreenScale.current
    val title = stringResource(R.string.noki_section_guess_you_want)
    val refreshText = stringResource(R.string.noki_action_refresh)
    // With no suggestionCardList the cell returns early and draws nothing.
    val card = message.suggestionCardList ?: return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * scale).dp, vertical = (10 * scale).dp),
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape((18 * scale).dp))
                .background(ColorPalette.chatSuggestionCardBg)
                .padding((14 * scale).dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            val refreshInteractionSource = remember { MutableInteractionSource() }
            // weight(1f) on the title takes all free width, which pushes the refresh link to the
            // right end even though the arrangement is Start.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = ColorPalette.textPrimary,
                    fontSize = (17 * scale).sp,
                    fontWeight = FontWeight.SemiBold
                )
                // indication = null turns off the press ripple. The remembered interaction source
                // keeps the same source across recompositions.
                Text(
                    text = refreshText,
                    modifier = Modifier.clickable(
                        interactionSource = refreshInteractionSource,
                        indication = null
                    ) { onRefresh() },
                    color = ColorPalette.neutral999,
                    fontSize = (14 * scale).sp
                )
            }
            // This header gap is drawn even when items is empty, so an empty card still shows a
            // title, a refresh link and 12 × scale dp of space.
            Spacer(modifier = Modifier.height((12 * scale).dp))

            // Items
            card.items.forEachIndexed { index, item ->
                val itemInteractionSource = remember { MutableInteractionSource() }
                // The whole row is the tap target. The padding comes after clickable, so the
                // padded area also responds to taps.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape((10 * scale).dp))
                        .background(ColorPalette.chatSuggestionItemBg)
                        .clickable(
                            interactionSource = itemInteractionSource,
                            indication = null
                        ) { onItemClick(item) }
                        .padding(horizontal = (12 * scale).dp, vertical = (10 * scale).dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Content is limited to one line with an ellipsis, so every row keeps the
                        // same height and the arrow always stays visible on the right.
                        Text(
                            text = item.content,
                            modifier = Modifier.weight(1f),
                            color = ColorPalette.textBody666,
                            fontSize = (14 * scale).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = "→",
                            color = ColorPalette.neutral999,
                            fontSize = (14 * scale).sp
                        )
                    }
                }

                // A gap is added only before rows that have a next row. With three items,
                // lastIndex is 2, so gaps follow indices 0 and 1. With one item, no gap is added.
                if (index < card.items.lastIndex) {
                    Spacer(modifier = Modifier.height((12 * scale).dp))
                }
            }
        }
    }
}

/**
 * Shows message.taskRecommendCard with the same header and refresh layout as the suggestion list.
 * Each row shows content, an optional award line and an optional button-style label. Tapping
 * anywhere on a row sends that TaskRecommendItem to onItemClick.
 */
@Composable
fun TaskRecommendCardCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    onItemClick: (TaskRecommendItem) -> Unit = {},
    onRefresh: () -> Unit = {}
) {
    val scale = LocalScreenScale.current
    val title = stringResource(R.string.noki_section_task_recommend)
    val refreshText = stringResource(R.string.noki_action_refresh)
    // With no taskRecommendCard the cell returns early and draws nothing.
    val card = message.taskRecommendCard ?: return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * scale).dp, vertical = (10 * scale).dp),
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape((18 * scale).dp))
                .background(ColorPalette.chatTaskRecommendCardBg)
                .padding((14 * scale).dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            val refreshInteractionSource = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = ColorPalette.textPrimary,
                    fontSize = (17 * scale).sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = refreshText,
                    modifier = Modifier.clickable(
                        interactionSource = refreshInteractionSource,
                        indication = null
                    ) { onRefresh() },
                    color = ColorPalette.neutral999,
                    fontSize = (14 * scale).sp
                )
            }
            Spacer(modifier = Modifier.height((12 * scale).dp))

            // Items
            card.items.forEachIndexed { index, item ->
                val taskItemInteractionSource = remember { MutableInteractionSource() }
                // Here the row itself is the clickable element, so the award line and the button
                // label are inside one tap target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape((10 * scale).dp))
                        .background(ColorPalette.chatTaskRecommendItemBg)
                        .clickable(
                            interactionSource = taskItemInteractionSource,
                            indication = null
                        ) { onItemClick(item) }
                        .padding(horizontal = (16 * scale).dp, vertical = (12 * scale).dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weighted text column takes the width left over after the optional
                    // button, so the content's ellipsis adjusts to whether a button is shown.
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(
                            text = item.content,
                            color = ColorPalette.textPrimary,
                            fontSize = (14 * scale).sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // isNotBlank also hides the award line when award contains only
                        // whitespace, so no empty line appears under the content.
                        if (item.award.isNotBlank()) {
                            Spacer(modifier = Modifier.height((4 * scale).dp))
                            // The award is shown after a literal lightning glyph in a separate
                            // accent colour.
                            Text(
                                text = "⚡" + item.award,
                                color = ColorPalette.onlineAccent_alphaCC,
                                fontSize = (12 * scale).sp
                            )
                        }
                    }

                    // The button-style label and its 12 × scale dp lead gap appear only when
                    // btnText has visible characters.
                    if (item.btnText.isNotBlank()) {
                        Spacer(modifier = Modifier.width((12 * scale).dp))
                        // This box has no click handler of its own. A tap on it falls through to
                        // the enclosing row and calls onItemClick with the same item.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape((58 * scale).dp))
                                .background(ColorPalette.white_alpha1A)
                                .padding(horizontal = (12 * scale).dp, vertical = (6 * scale).dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                text = item.btnText,
                                color = ColorPalette.textPrimary,
                                fontSize = (12 * scale).sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }

                // Rows are separated by a 1 × scale dp gap, not the 12 used in the suggestion
                // list. Through this gap the card background shows as a thin line between item
                // backgrounds.
                if (index < card.items.lastIndex) {
                    Spacer(modifier = Modifier.height((1 * scale).dp))
                }
            }
        }
    }
}

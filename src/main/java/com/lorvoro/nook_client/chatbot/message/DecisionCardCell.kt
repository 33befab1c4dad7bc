/*
 * Renders a message's decision card as a stacked list of tappable option rows with a footer that
 * is either a mode hint or a submit button. DecisionCardCell reads the options from the message,
 * keeps the multi-select choice in remembered state, and gives each row a click lambda that either
 * sends one index, toggles the index in that set, or asks for the keyboard. DecisionOptionItem
 * draws one row and takes its highlight from both the parent's selected flag and its own press
 * state. Every size is multiplied by the screen scale from LocalScreenScale.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 决策卡片：在消息流中展示 message.decisionCard 的选项列表
 *
 * 设计：
 *   - 占满消息流宽，左右各 16 padding
 *   - 每项高度 80：上下 padding 18，文字 14sp，行高 20，做两行省略
 *   - 点击最后一项：请求弹出键盘
 *   - 单选：点击即发送；多选：切换选中，再通过提交按钮发送
 */
private val CardBg     = Color(0xFFF9FBFF)
private val BorderDefault = Color(0xFFE5E5E5)        // 非按压 / 非选中
private val BorderSelected= ColorPalette.theme       // 按压 / 多选已选中态

private val TextDefault = Color(0xFF878787)          // 非按压文字
private val TextSelected = ColorPalette.theme              // 按压 / 选中 文字

// 多选提交按钮
private val SubmitBtnBg    = ColorPalette.theme               // 背景色

/**
 * Picks one of three click paths per row and one of three footers. The footer is the submit button
 * only while multi-select has at least one index chosen, and a "（多选）" or "（单选）" hint otherwise.
 */
@Composable
fun DecisionCardCell(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    onSend: (ChatMessage, Int) -> Unit = { _, _ -> },
    onMultiSend: (ChatMessage, List<Int>) -> Unit = { _, _ -> },
    onRequestKeyboard: () -> Unit = {},
    composerFocusRequester: FocusRequester? = null,
    onDismiss: (ChatMessage) -> Unit = {},
) {
    // Renders nothing when the message carries no card or the card has no options.
    val card = message.decisionCard ?: return
    val options = card.options
    if (options.isEmpty()) return
    // Scale factor applied to every dp and sp value below. For example, at s = 1.5 a row is 80 ×
    // 1.5 = 120 dp tall.
    val s = LocalScreenScale.current
    val ctx = LocalContext.current
    val view = LocalView.current
    val multiSelect = card.multiSelect

    // 多选状态：已选 index 集合
    var selectedSet by remember { mutableStateOf(emptySet<Int>()) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * s).dp)
            .padding(top = (12 * s).dp),  // 顶部间距 12 px
        verticalArrangement = Arrangement.spacedBy((8 * s).dp),  // 选项间距 8 px
    ) {
        options.forEachIndexed { idx, option ->
            val label = if (option.content.isBlank()) option.label else option.content
            // Letters follow position: index 0 gives "A", index 2 gives "C", so the third option
            // shows "C. <label>".
            val letterPrefix = ('A' + idx).toString()
            val displayText = "$letterPrefix. $label"
            // The last option is handled apart from the others in both modes. Tapping it only
            // requests the keyboard, so it is never sent and never enters selectedSet.
            val isLastSlot = idx == options.lastIndex
            val isChecked = selectedSet.contains(idx)
            // In single-select mode no row is drawn as selected; only the press state highlights
            // it.
            val itemSelected = multiSelect && isChecked

            // isChecked and idx are keys, so the lambda is rebuilt after each toggle and never
            // acts on an outdated checked flag.
            val onClick: () -> Unit = remember(isLastSlot, multiSelect, isChecked, idx, onRequestKeyboard, onSend, message) {
                {
                    if (isLastSlot) {
                        onRequestKeyboard()
                    } else if (multiSelect) {
                        // 多选：切换选中状态
                        selectedSet = if (isChecked) selectedSet - idx else selectedSet + idx
                    } else {
                        // 单选：立即发送
                        onSend(message, idx)
                    }
                }
            }

            // The parent decides the selected look; the row adds its own pressed look on top.
            DecisionOptionItem(
                text             = displayText,
                s                = s,
                isSelected       = itemSelected,
                onClick          = onClick,
            )
        }

        // 多选提交按钮
        if (multiSelect && selectedSet.isNotEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The delegated state is read when the button is clicked, not when the lambda is
                // built. The list therefore follows selection order, for example [2, 0] after
                // tapping C and then A.
                val onMultiClick = remember(onMultiSend, message) {
                    { onMultiSend(message, selectedSet.toList()) }
                }
                Box(
                    modifier = Modifier
                        .width((154 * s).dp)
                        .height((44 * s).dp)
                        .clip(RoundedCornerShape((44 * s / 2).dp))
                        .background(SubmitBtnBg)
                        .clickable(onClick = onMultiClick),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text          = "多选并提交",
                        color         = Color.White,
                        fontSize      = (14 * s).sp,
                        fontWeight    = FontWeight.Normal,
                    )
                }
            }
        } else if (!multiSelect) {
            // 单选提示
            val tipH = 20 * s
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (8 * s).dp)
                    .height(tipH.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text          = "（单选）",
                    color         = Color(0xFF424242),
                    fontSize      = (14 * s).sp,
                    fontWeight    = FontWeight.Normal,
                    lineHeight = (20 * s).sp
                )
            }
        } else {
            // 多选提示
            val tipH = 20 * s
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (8 * s).dp)
                    .height(tipH.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text          = "（多选）",
                    color         = Color(0xFF424242),
                    fontSize      = (14 * s).sp,
                    fontWeight    = FontWeight.Normal,
                    lineHeight = (20 * s).sp
                )
            }
        }
    }
}

// ─── 内部：单个选项条目 ───────────────────────────────────────

@Composable
private fun DecisionOptionItem(
    text: String,
    s: Float,
    isSelected: Boolean = false,
    onClick: () -> Unit,
) {
    // Corner radius shared by the shadow, border, clip and background, so all four follow the same
    // rounded outline.
    val rc = 24f * s
    val shape = RoundedCornerShape(rc.dp)

    // The same source is passed to clickable below, so isPressed reflects presses on this row
    // alone.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    val borderColor = if (isSelected || isPressed)
        BorderSelected else BorderDefault
    val textColor = if (isSelected || isPressed)
        TextSelected else TextDefault

    // Wraps onClick again keyed on its identity, so clickable receives a stable lambda while the
    // parent's lambda is unchanged.
    val onClickRemember = remember(onClick) { { onClick() } }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isPressed || isSelected) Modifier.shadow(
                    elevation = (11 * s).dp,
                    shape = shape,
                    ambientColor = Color(0x1AB5B5B5),
                    spotColor    = Color(0x1AB5B5B5),
                )
                else Modifier
            )
            .border(width = 1.dp, color = borderColor, shape = shape)
            .clip(shape)
            .background(CardBg)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClickRemember,
            )
            .height((80 * s).dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // 文字：左对齐，最大两行，超出省略
        Text(
            text          = text,
            modifier      = Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth()
                .padding(
                    start  = (18 * s).dp,
                    end    = (50 * s).dp,
                    top    = (18 * s).dp,
                    bottom = (18 * s).dp,
                ),
            color         = textColor,
            fontSize      = (14 * s).sp,
            letterSpacing = 0.6.sp,
            lineHeight = (20 * s).sp,
            maxLines      = 2,
            overflow      = TextOverflow.Ellipsis,
        )
        // 右侧箭头
        Image(
            painter = painterResource(R.drawable.ic_decision_arrow_right),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = (18 * s).dp)
                .height((35 * s).dp)
                .width((60 * s).dp),
        )
    }
}

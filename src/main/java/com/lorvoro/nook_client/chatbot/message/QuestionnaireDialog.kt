/*
 * Shows a questionnaire one question at a time as a bottom sheet inside a full-screen dialog, and
 * turns the collected answers into message text. QuestionnaireDialog owns all step state and
 * passes values and callbacks down to SelectionSheet, which draws the header, the lettered option
 * rows, the free-input entry row, the page dots and the send button. Tapping the free-input row
 * replaces the selection dialog with a second dialog holding FreeInputSheet. Saving or dismissing
 * that sheet returns to the selection dialog, and the typed text stays in the parent's state. Each
 * send appends one QuestionnaireAnswer, and the last send hands the whole list to onComplete.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorvoro.nook_client.R

/**
 * Two trailing spaces before the newline make a Markdown hard line break, so each answer renders
 * on its own line instead of merging into one paragraph.
 */
private const val MD_LINE_BREAK = "  \n"

/**
 * These colors are shared by both sheets. The send and save buttons use the same enabled and
 * disabled pair, and BadgeSelectedBg also tints the text cursor and the selected pencil badge.
 */
private val DialogBg = Color.White
private val DialogBorder = Color(0xFFF0EDED)
private val OptionSelectedBg = Color(0xFFF4F4F1)
private val OptionUnselectedShadow = Color(0x0F000000)
private val BadgeSelectedBg = Color(0xFFFE9903)
private val BadgeUnselectedBg = Color(0xFFF1F1F1)
private val BadgeSelectedText = Color.White
private val BadgeUnselectedText = Color(0xFF383838)
private val MainText = Color(0xFF383838)
private val DividerColor = Color(0xFFEFEFEF)
private val SendBtnBg = Color(0xFF1F1F1F)
private val SendBtnDisabledBg = Color(0xFFBDBDBD)
private val DotActive = Color(0xFFBDBDBD)
private val DotInactive = Color(0xFFE0E0E0)
private val ScrimColor = Color(0x99000000)
private val FreeInputFieldBg = Color(0xFFEEEEEE)
private val FreeInputPlaceholder = Color(0xFF000000).copy(alpha = 0.32f)

/**
 * Joins each answer's own text with MD_LINE_BREAK. Two answers give "<first>  \n<second>", one
 * answer gives its text alone, and an empty list gives an empty string.
 */
fun List<QuestionnaireAnswer>.toMessageText(): String =
    joinToString(MD_LINE_BREAK) { it.toMessageText() }

@Composable
fun QuestionnaireDialog(
    visible: Boolean,
    questions: List<QuestionnaireItem>,
    onDismiss: () -> Unit,
    onComplete: (List<QuestionnaireAnswer>) -> Unit
) {
    // The early return comes before any remember call, so no step state stays in composition while
    // the dialog is hidden. Showing it again starts at the first question with no answers. The
    // return also keeps questions[currentIndex] below from indexing an empty list.
    if (!visible || questions.isEmpty()) return

    // Index of the question on screen. It only moves forward, one step per commit, and commit
    // stops advancing on the last step, so it never passes questions.lastIndex.
    var currentIndex by remember { mutableStateOf(0) }
    // Holds indices into current.options, not option texts. Because it is a set, toggling the same
    // index twice in multi-select removes it.
    var selected by remember { mutableStateOf(setOf<Int>()) }
    // A plain list, not state, so adding to it triggers no recomposition; the index change in the
    // same commit redraws instead. It holds one answer per finished step, in question order.
    val answers = remember { mutableListOf<QuestionnaireAnswer>() }
    // When true, FreeInputSheet is shown instead of SelectionSheet.
    var isFreeInputing by remember { mutableStateOf(false) }
    var freeInputText by remember { mutableStateOf("") }
    // Records whether the typed text counts as part of the answer. freeInputText can be non-empty
    // while this is false, for example after a single-select option is tapped.
    var freeInputSelected by remember { mutableStateOf(false) }

    val current = questions[currentIndex]
    val isMultiStep = questions.size > 1
    val isLastStep = currentIndex == questions.lastIndex

    // Records the current step, then either finishes or advances. Options are taken in list order,
    // not tap order: with options [x, y, z] and selected {2, 0}, selectedOptions is [x, z].
    val commit = {
        val selectedOptions = current.options.mapIndexedNotNull { index, option ->
            option.takeIf { selected.contains(index) }
        }
        val freeText = if (freeInputSelected) {
            // Free text counts only while freeInputSelected is true, and whitespace-only text
            // becomes null. An answer can therefore carry options, a text, or both.
            freeInputText.trim().takeIf { it.isNotEmpty() }
        } else null

        answers.add(QuestionnaireAnswer(current.title, selectedOptions, freeText))
        if (isLastStep) {
            // A copy of the list is passed, so later additions to answers do not reach the
            // receiver.
            onComplete(answers.toList())
        } else {
            // Moving on clears every per-step choice so the next question starts empty. Already
            // collected answers are kept.
            currentIndex += 1
            selected = setOf()
            freeInputText = ""
            freeInputSelected = false
            isFreeInputing = false
        }
    }

    // Only one of the two dialogs exists at a time. Because the state lives here and not in the
    // sheets, leaving free-input mode brings the selection dialog back unchanged.
    if (!isFreeInputing) {
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // In single-select, a tapped option replaces any earlier option and drops the
            // free-input choice. In multi-select, each tap toggles that index and leaves the
            // free-input choice alone, so options and typed text can be sent together.
            SelectionSheet(
                item = current,
                selected = selected,
                freeInputText = freeInputText,
                freeInputSelected = freeInputSelected,
                onSelect = { idx ->
                    if (current.isMultiSelect) {
                        selected = if (selected.contains(idx)) selected - idx else selected + idx
                    } else {
                        selected = setOf(idx)
                        freeInputSelected = false
                    }
                },
                onFreeInputRequested = { isFreeInputing = true },
                onFreeInputClear = {
                    freeInputText = ""
                    freeInputSelected = false
                },
                isMultiStep = isMultiStep,
                isLastStep = isLastStep,
                currentIndex = currentIndex,
                total = questions.size,
                onDismiss = onDismiss,
                onSend = { commit() }
            )
        }
    } else {
        // Back or a scrim tap here only leaves free-input mode. Whatever was typed stays in
        // freeInputText, and freeInputSelected keeps its previous value unless the text is blank.
        Dialog(
            onDismissRequest = {
                if (freeInputText.isBlank()) freeInputSelected = false
                isFreeInputing = false
            },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
        ) {
            // Saving stores the trimmed text and marks it chosen. In single-select it also clears
            // any selected option, which keeps option and free text mutually exclusive. Save only
            // fires on non-blank text, because FreeInputSheet disables it otherwise.
            FreeInputSheet(
                text = freeInputText,
                onTextChange = { freeInputText = it },
                onDismiss = {
                    if (freeInputText.isBlank()) freeInputSelected = false
                    isFreeInputing = false
                },
                onSave = {
                    freeInputText = freeInputText.trim()
                    freeInputSelected = true
                    if (!current.isMultiSelect) selected = setOf()
                    isFreeInputing = false
                }
            )
        }
    }
}

/**
 * Holds no state of its own: every value comes from QuestionnaireDialog, and every change goes
 * back through the callbacks.
 */
@Composable
private fun SelectionSheet(
    item: QuestionnaireItem,
    selected: Set<Int>,
    freeInputText: String,
    freeInputSelected: Boolean,
    onSelect: (Int) -> Unit,
    onFreeInputRequested: () -> Unit,
    onFreeInputClear: () -> Unit,
    isMultiStep: Boolean,
    isLastStep: Boolean,
    currentIndex: Int,
    total: Int,
    onDismiss: () -> Unit,
    onSend: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // Send stays disabled until at least one option or the free-input entry is chosen.
    val canSend = selected.isNotEmpty() || freeInputSelected

    // 全屏半透明遮罩，点击遮罩关闭，弹窗贴底显示
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ScrimColor)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet is inset 8dp at the sides and bottom and rounded on all corners. Its 35dp
        // bottom padding is applied inside the clip, so the white background covers it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 8.dp, top = 0.dp, bottom = 8.dp)
                .clip(RoundedCornerShape(35.dp))
                .background(DialogBg)
                .border(width = 1.dp, color = DialogBorder, shape = RoundedCornerShape(35.dp))
                // 吸收点击，避免触碰弹窗内部时误触发遮罩 onDismiss
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { }
                )
                .padding(bottom = 35.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
                QuestionHeader(
                    title = item.title,
                    isMultiSelect = item.isMultiSelect,
                    onClose = onDismiss,
                    modifier = Modifier.fillMaxWidth().padding(start = 19.dp, top = 35.dp, end = 22.dp)
                )

                Spacer(modifier = Modifier.height(18.dp))

                OptionsList(
                    options = item.options,
                    selected = selected,
                    freeInputText = freeInputText,
                    freeInputSelected = freeInputSelected,
                    onOptionTap = onSelect,
                    onFreeInputTap = onFreeInputRequested,
                    onFreeInputClear = onFreeInputClear,
                    modifier = Modifier.padding(horizontal = 8.dp)
                )

                Spacer(modifier = Modifier.height(30.dp))

                // The dots and the step counter appear only when there are two or more questions.
                if (isMultiStep) {
                    PageIndicatorDots(
                        total = total,
                        currentIndex = currentIndex,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )
                    Spacer(modifier = Modifier.height(30.dp))
                }

                // The counter is one-based, so the second of three questions shows 2/3. The label
                // is the next-step text on every step except the last; the last step, and a single
                // question, get the send text. Focus is cleared before onSend runs.
                SendButton(
                    enabled = canSend,
                    progressText = if (isMultiStep) "${currentIndex + 1}/$total" else null,
                    label = if (isMultiStep && !isLastStep) "下一步" else "发送",
                    onClick = {
                        focusManager.clearFocus()
                        onSend()
                    }
                )
            }
        }
}

/**
 * A suffix chosen by isMultiSelect is added to the title. The title is limited to one ellipsized
 * line and takes the remaining width, so the close icon beside it is not pushed out.
 */
@Composable
private fun QuestionHeader(
    title: String,
    isMultiSelect: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title + if (isMultiSelect) "（多选）" else "（单选）",
            color = MainText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(weight = 1f)
        )
        CloseIcon(
            onClick = onClose,
            modifier = Modifier.size(14.dp)
        )
    }
}

/**
 * Each option row is followed by a divider, and the free-input row always comes last.
 */
@Composable
private fun OptionsList(
    options: List<String>,
    selected: Set<Int>,
    freeInputText: String,
    freeInputSelected: Boolean,
    onOptionTap: (Int) -> Unit,
    onFreeInputTap: () -> Unit,
    onFreeInputClear: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        options.forEachIndexed { index, option ->
            val isSelected = selected.contains(index)
            OptionRow(
                badgeText = ('A' + index).toString(),
                label = option,
                isSelected = isSelected,
                onClick = { onOptionTap(index) }
            )
            val isLast = index == options.lastIndex
            // A divider is hidden when the row above or below it is selected, so it never touches
            // a shaded row; for the last option, the row below is the free-input entry. Example
            // with three options and only index 1 selected: the dividers after 0 and 1 are hidden,
            // and the one after 2 shows unless free input is selected.
            val nextSelected = if (isLast) freeInputSelected else selected.contains(index + 1)
            OptionDivider(visible = !isSelected && !nextSelected)
        }
        FreeInputEntryRow(
            text = freeInputText,
            selected = freeInputSelected,
            onClick = onFreeInputTap,
            onClear = onFreeInputClear
        )
    }
}

/**
 * One tappable option with a round letter badge. The label takes the remaining width and is not
 * limited to one line.
 */
@Composable
private fun OptionRow(
    badgeText: String,
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // Selected rows get a flat shaded background, and unselected rows get a soft shadow instead.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .then(
                if (isSelected) Modifier.background(OptionSelectedBg)
                else Modifier.shadow(
                    elevation = 6.dp,
                    shape = RoundedCornerShape(16.dp),
                    ambientColor = OptionUnselectedShadow,
                    spotColor = OptionUnselectedShadow
                )
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 17.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(50))
                .background(if (isSelected) BadgeSelectedBg else BadgeUnselectedBg),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = badgeText,
                color = if (isSelected) BadgeSelectedText else BadgeUnselectedText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = label,
            color = MainText,
            fontSize = 16.sp,
            modifier = Modifier.weight(weight = 1f)
        )
    }
}

/**
 * The divider stays in the layout even when hidden and is just drawn transparent, so selecting an
 * option never shifts the rows below by 1dp.
 */
@Composable
private fun OptionDivider(visible: Boolean = true) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .height(1.dp)
            .background(if (visible) DividerColor else Color.Transparent)
    )
}

/**
 * Entry point to free input. It shows the saved text, or a placeholder when the text is blank, and
 * a clear icon only when there is text. Tapping the row reopens the editor with the existing text.
 */
@Composable
private fun FreeInputEntryRow(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    onClear: () -> Unit
) {
    // Uses isNotBlank, so whitespace-only text counts as no input and shows the placeholder.
    val hasInput = text.isNotBlank()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .then(if (selected) Modifier.background(OptionSelectedBg) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 17.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PencilIcon(
            selected = selected,
            modifier = Modifier.size(32.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = if (hasInput) text else "自由输入",
            color = if (hasInput) MainText else MainText.copy(alpha = 0.5f),
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(weight = 1f)
        )
        // The clear icon has its own clickable nested inside the row's clickable, so a tap on the
        // icon clears the text instead of opening the editor.
        if (hasInput) {
            Spacer(modifier = Modifier.width(8.dp))
            Image(
                painter = painterResource(R.drawable.wx_idea_close_icon),
                contentDescription = "清空自由输入",
                modifier = Modifier
                    .size(24.dp)
                    .clip(RoundedCornerShape(50))
                    .clickable(onClick = onClear)
            )
        }
    }
}

/**
 * Draws one pill per question. The current one is stretched to 18dp wide, and the rest stay 5dp
 * dots.
 */
@Composable
private fun PageIndicatorDots(
    total: Int,
    currentIndex: Int,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        repeat(total) { i ->
            val isActive = i == currentIndex
            Box(
                modifier = Modifier
                    .height(5.dp)
                    .width(if (isActive) 18.dp else 5.dp)
                    .clip(RoundedCornerShape(2.5.dp))
                    .background(if (isActive) DotActive else DotInactive)
            )
        }
    }
}

/**
 * When disabled, the grey background shows and clickable ignores taps.
 */
@Composable
private fun SendButton(
    enabled: Boolean,
    progressText: String?,
    label: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 54.dp)
            .height(45.dp)
            .clip(RoundedCornerShape(60.dp))
            .background(if (enabled) SendBtnBg else SendBtnDisabledBg)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = label,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            // The progress text is placed after the label only when the caller passes one.
            if (progressText != null) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = progressText,
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Bottom sheet with one text field and a save button. The text is owned by the caller and flows
 * back through onTextChange.
 */
@Composable
private fun FreeInputSheet(
    text: String,
    onTextChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSave: () -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on Unit, so it runs once each time the sheet enters composition. It moves focus to the
    // field and asks the keyboard to open. keyboardController may be null, in which case only
    // focus is requested.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    // Blank text cannot be saved, so onSave never receives an empty answer.
    val canSave = text.isNotBlank()

    // 自由输入弹窗顶在键盘正上方（全屏遮罩 + 底部弹窗 + imePadding），
    // 避免 Dialog 的 decorFitsSystemWindows=false 时键盘遮挡输入框
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ScrimColor)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(DialogBg)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { }
                )
                .imePadding()
                .padding(horizontal = 16.dp)
                .padding(top = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 文本输入框（h=54, 圆角24, 水平内边距24）
        // 用 Box 叠 placeholder 实现“占位符在编辑框里”
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(FreeInputFieldBg)
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Uses isEmpty, not isBlank: once any character is typed, even a space, the
            // placeholder hides, but save stays disabled while the text is blank.
            if (text.isEmpty()) {
                Text(
                    text = "输入你自己的答案",
                    color = FreeInputPlaceholder,
                    fontSize = 16.sp
                )
            }
            // singleLine keeps the input on one line inside the fixed 54dp field.
            BasicTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                textStyle = TextStyle(
                    color = MainText,
                    fontSize = 16.sp
                ),
                singleLine = true,
                cursorBrush = SolidColor(BadgeSelectedBg)
            )
        }

        Spacer(modifier = Modifier.height(21.dp))

        // 保存：与发送按钮同款样式
        val saveBg = if (canSave) SendBtnBg else SendBtnDisabledBg
        // Uses the same height, shape and colors as SendButton, but with 6dp side padding instead
        // of 54dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp)
                .height(45.dp)
                .clip(RoundedCornerShape(60.dp))
                .background(saveBg)
                .clickable(enabled = canSave, onClick = onSave),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "保存",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(modifier = Modifier.height(8.dp))
        // A fixed dark bar drawn below the save button.
        HomeIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

/**
 * Plain 135 by 5dp rounded bar with no interaction.
 */
@Composable
private fun HomeIndicator(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .width(135.dp)
            .height(5.dp)
            .clip(RoundedCornerShape(2.5.dp))
            .background(Color(0xFF1F1F1F))
    )
}

/**
 * The round clip keeps the click ripple inside a circle. Size comes from the caller, which is 14dp
 * in QuestionHeader.
 */
@Composable
private fun CloseIcon(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Image(
        painter = painterResource(R.drawable.ic_questionnaire_close),
        contentDescription = "关闭",
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
    )
}

/**
 * Unselected, the plain drawable fills the caller's size with no background. Selected, a different
 * drawable sits small inside a filled circle of that size.
 */
@Composable
private fun PencilIcon(
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    if (selected) {
        // 选中态：BadgeSelectedBg 圆形背景 + 14dp 图标
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(50))
                .background(BadgeSelectedBg),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.ic_questionnaire_free_input_selected),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    } else {
        Image(
            painter = painterResource(R.drawable.ic_questionnaire_free_input),
            contentDescription = null,
            modifier = modifier
        )
    }
}

package com.lorvoro.nook_client.noki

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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.picker.PickerMediaType
import com.lorvoro.nook_client.baselib.picker.PickerMode
import com.lorvoro.nook_client.baselib.picker.filePickerLauncher
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.noki.chat.ChatItem
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

/**
 * With a view model, only its chatItems are shown and its send errors become toasts. Without one,
 * sent texts are kept in localSentMessages and drawn as right-aligned user bubbles.
 */
@Composable
fun NokiScreen(
    onBack: () -> Unit,
    onMenuClick: () -> Unit = {},
    viewModel: NokiViewModel? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // Single-selection picker shared by the add button and the unfocused trailing button. An empty
    // result is ignored.
    val mediaPickerLauncher = filePickerLauncher(
        mode = PickerMode.Single,
        onResult = { uris -> if (uris.isNotEmpty()) { /* TODO: 处理加号选中的图片 */ } }
    )
    var inputText by remember { mutableStateOf("") }
    // Keyed on context so the localized strings are read again if the context changes. Two items
    // share the same "go finish" action text.
    val defaultSuggestions = remember(context) {
        listOf(
            TaskRecommendationItem(
                context.getString(R.string.noki_default_suggestion_1),
                context.getString(R.string.noki_task_recommend_go_finish),
                context.getString(R.string.noki_energy_plus_one)
            ),
            TaskRecommendationItem(
                context.getString(R.string.noki_default_suggestion_2),
                context.getString(R.string.noki_task_recommend_go_shoot),
                context.getString(R.string.noki_energy_plus_one)
            ),
            TaskRecommendationItem(
                context.getString(R.string.noki_default_suggestion_3),
                context.getString(R.string.noki_task_recommend_go_finish),
                context.getString(R.string.noki_energy_plus_one)
            )
        )
    }
    val defaultTasks = remember(context) {
        listOf(
            TaskPlanningTaskItem(
                title = context.getString(R.string.noki_task1_title),
                tags = context.getString(R.string.noki_task1_tags).split(","),
                description = context.getString(R.string.noki_task1_desc)
            ),
            TaskPlanningTaskItem(
                title = context.getString(R.string.noki_task2_title),
                description = context.getString(R.string.noki_task2_desc)
            ),
            TaskPlanningTaskItem(
                title = context.getString(R.string.noki_task3_title),
                description = context.getString(R.string.noki_task3_desc)
            )
        )
    }
    // All seven days share the same defaultTasks list. Each day differs only in its index and
    // title.
    val defaultTaskPlanDetails = remember(context, defaultTasks) {
        listOf(
            TaskPlanningDayDetail(
                dayIndex = 1,
                title = context.getString(R.string.noki_task_title_day_1),
                tasks = defaultTasks
            ),
            TaskPlanningDayDetail(
                dayIndex = 2,
                title = context.getString(R.string.noki_task_title_day_2),
                tasks = defaultTasks
            ),
            TaskPlanningDayDetail(
                dayIndex = 3,
                title = context.getString(R.string.noki_task_title_day_3),
                tasks = defaultTasks
            ),
            TaskPlanningDayDetail(
                dayIndex = 4,
                title = context.getString(R.string.noki_task_title_day_4),
                tasks = defaultTasks
            ),
            TaskPlanningDayDetail(
                dayIndex = 5,
                title = context.getString(R.string.noki_task_title_day_5),
                tasks = defaultTasks
            ),
            TaskPlanningDayDetail(
                dayIndex = 6,
                title = context.getString(R.string.noki_task_title_day_6),
                tasks = defaultTasks
            ),
            TaskPlanningDayDetail(
                dayIndex = 7,
                title = context.getString(R.string.noki_task_title_day_7),
                tasks = defaultTasks
            )
        )
    }
    // Seeded once from the default suggestions. The shuffle callback replaces its contents in
    // place, so the section recomposes without a new list reference.
    val taskRecommendations = remember { mutableStateListOf(*defaultSuggestions.toTypedArray()) }
    var inputFocused by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // Stays 0 until the menu content reports a selection.
    var selectedTimeMillis by remember { mutableStateOf(0L) }
    val focusManager = LocalFocusManager.current

    val chatItemsFlow: StateFlow<List<ChatItem>>? = viewModel?.chatItems
    // Without a view model there is no flow to collect, and the list is always empty. In that mode
    // only localSentMessages is rendered.
    val chatItems = chatItemsFlow?.collectAsState()?.value ?: emptyList()
    val localSentMessages = remember { mutableStateListOf<String>() }
    // 聊天内容变化（新消息或流式更新）时滚动到底部
    LaunchedEffect(
        chatItems.size,
        localSentMessages.size,
        (chatItems.lastOrNull() as? ChatItem.Ai)?.text?.length ?: 0,
        (chatItems.lastOrNull() as? ChatItem.Ai)?.isStreaming
    ) {
        // Waits one frame so the newly added or grown message has been laid out and maxValue
        // reflects it. Without this, the scroll targets the old maximum and stops short of the
        // last message.
        withFrameMillis { }
        scrollState.animateScrollTo(scrollState.maxValue)
        // AI 输出完成后延迟再滚动一次
        val aiItem = chatItems.lastOrNull() as? ChatItem.Ai
        // The keys include the last AI item's isStreaming, so this block runs again when streaming
        // flips to false. A second scroll 2500 ms later catches layout that settles after the
        // final text arrives. Any new key change cancels the pending delay and restarts the
        // effect.
        if (aiItem?.isStreaming == false && chatItems.isNotEmpty()) {
            delay(2500)
            withFrameMillis { }
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }
    // Without a view model, a remembered state that always holds null stands in, so the effect
    // below reads sendError.value the same way in both modes.
    val sendError = viewModel?.sendError?.collectAsState() ?: remember { mutableStateOf<String?>(null) }
    // Clearing the error after the toast resets the value to null. An identical message sent later
    // then changes the key again and is shown again. Left uncleared, a repeated equal string would
    // never re-trigger this effect.
    LaunchedEffect(sendError.value) {
        sendError.value?.let { msg ->
            ToastUtils.showShort(msg)
            viewModel?.clearSendError()
        }
    }

    // The system-bar insets are applied here for the whole screen. The navigation-bar padding on
    // the input area below adds only whatever insets remain unconsumed.
    Column(
        modifier = modifier
            .background(ColorPalette.nokiBackground)
            .windowInsetsPadding(WindowInsets.systemBars)
    ) {
        // 顶栏：返回(左) | Noki(中) | 菜单(右)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = "Back",
                    modifier = Modifier.size(24.dp),
                    tint = ColorPalette.textPrimary
                )
            }
            // With SpaceBetween and three children, the title lands centered only while both icon
            // buttons keep the same width.
            Text(
                text = stringResource(R.string.home_tab_noki),
                color = ColorPalette.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
            )
            // The box anchors the dropdown to the menu button, so the menu opens from the
            // top-right corner of the bar.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(
                        painter = painterResource(R.drawable.ic_more),
                        contentDescription = "Menu",
                        modifier = Modifier.size(24.dp),
                        tint = ColorPalette.textPrimary
                    )
                }
                // Scale dimens by screen width (design base 414dp)
                val screenWidthDp = LocalConfiguration.current.screenWidthDp
                // Example: a 360dp-wide screen gives scale ≈ 0.87, so the menu is about 142.6dp ×
                // 116.5dp. On a 414dp screen it is exactly 164dp × 134dp.
                val scale = screenWidthDp / 414f
                val cornerRadiusDp = 12.dp
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                    modifier = Modifier
                        .width((164 * scale).dp)
                        .height((134 * scale).dp),
                    shape = RoundedCornerShape(cornerRadiusDp),
                    containerColor = Color.White,
                    shadowElevation = 20.dp
                ) {
                    // The menu content gets setters rather than state. It can close the menu and
                    // record a selected time without owning either value.
                    DropdownMenuContent(
                        viewModel = viewModel,
                        context = context,
                        localSentMessages = localSentMessages,
                        menuOpen = { menuOpen = it },
                        selectedTimeMillis = { selectedTimeMillis = it }
                    )
                }
            }
        }
        // weight(1f) gives this column all height left between the top bar and the input area, and
        // only this part scrolls. A tap here with no ripple clears focus, which collapses the
        // input area back to its unfocused layout.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() }
                ) {
                    focusManager.clearFocus()
                },
            horizontalAlignment = Alignment.Start
        ) {
            // 内容左对齐：使用 Column 的 horizontalAlignment=Start 后，子项默认从左开始
            Text(
                text = "20:10",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                color = ColorPalette.whiteAlpha60,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            // Hello：左对齐
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.noki_hello),
                    contentDescription = "Hello",
                    modifier = Modifier
                        .width(192.dp)
                        .height(78.dp),
                    contentScale = ContentScale.Fit
                )
            }
            Text(
                text = stringResource(R.string.noki_intro_text),
                modifier = Modifier.padding(top = 12.dp),
                color = ColorPalette.whiteAlpha80,
                fontSize = 15.sp,
                lineHeight = 22.sp
            )
            // Shuffling reorders the same three default suggestions. It never adds or removes
            // items.
            TaskRecommendationSection(
                items = taskRecommendations,
                onShuffle = {
                    val shuffled = defaultSuggestions.shuffled()
                    taskRecommendations.clear(); taskRecommendations.addAll(shuffled)
                },
                onItemClick = { /* TODO: 点击后执行任务或发送到对话 */ },
                modifier = Modifier.padding(top = 32.dp)
            )
            // The small 4dp bottom-end corner marks user bubbles, which sit at the right edge.
            val userBubbleShape = RoundedCornerShape(
                topStart = 16.dp, topEnd = 16.dp,
                bottomStart = 16.dp, bottomEnd = 4.dp
            )
            // AI bubbles mirror the user shape, with the small corner at bottom-start.
            val aiBubbleShape = RoundedCornerShape(
                topStart = 16.dp, topEnd = 16.dp,
                bottomStart = 4.dp, bottomEnd = 16.dp
            )
            // 有 viewModel 时只显示 chatItems；无 viewModel 时显示 localSentMessages
            if (viewModel != null) {
                // ViewModel 模式：只显示 chatItems
                chatItems.forEachIndexed { index, item ->
                    ChatMessageRow(
                        item = item,
                        index = index,
                        userBubbleShape = userBubbleShape,
                        aiBubbleShape = aiBubbleShape,
                        taskPlanDetails = defaultTaskPlanDetails
                    )
                }
            } else {
                // 无 ViewModel 时显示本地发送的消息
                localSentMessages.forEach { msg ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        Box(
                            modifier = Modifier
                                .background(ColorPalette.nokiUserMessageBubbleBg, userBubbleShape)
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(msg, color = ColorPalette.textPrimary, fontSize = 15.sp, lineHeight = 22.sp)
                        }
                    }
                }
            }
            // 底部留白
            Spacer(Modifier.height(24.dp))
        }
        // 底部输入区
        // 聚焦时：输入区背景 + 上方加号 + 输入框(圆角固定16) + 右侧发送按钮
        // 非聚焦时：输入框全圆角 + 右侧图片按钮
        val inputBarShapeFull = RoundedCornerShape(50)
        // Focused corners stay at 16dp. The unfocused RoundedCornerShape(50) is 50 percent, so the
        // 48dp-high field gets 24dp corners, a full pill.
        val inputBarShapeFocused = RoundedCornerShape(16.dp)
        val inputAddShape = RoundedCornerShape(12.dp)
        // The 16dp vertical padding and the navigation-bar insets come before the background. They
        // stay outside the focused background instead of being filled by it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .then(
                    if (inputFocused) Modifier
                        .background(ColorPalette.nokiInputBackgroundRef)
                        .padding(horizontal = 20.dp, vertical = 12.dp)
                    else Modifier.padding(horizontal = 20.dp)
                ),
            horizontalAlignment = Alignment.Start
        ) {
            // The add row exists only while the field is focused. Tapping the chat area removes it
            // together with the focused background.
            if (inputFocused) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .background(ColorPalette.nokiInputAddButtonBg, inputAddShape)
                            .clickable { mediaPickerLauncher(PickerMediaType.Image) },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_add),
                            contentDescription = stringResource(R.string.common_content_description_add),
                            modifier = Modifier.size(24.dp),
                            tint = ColorPalette.textPrimary
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onFocusChanged drives inputFocused. That single flag swaps the field's shape,
                // its shadow and border, the add row above it, and the trailing button.
                OutlinedTextField(
                    value = inputText,
                    onValueChange = { inputText = it },
                    placeholder = {
                        Text(
                            stringResource(R.string.noki_input_placeholder),
                            color = ColorPalette.whiteAlpha60,
                            fontSize = 15.sp
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .onFocusChanged { inputFocused = it.isFocused }
                        .then(
                            if (inputFocused) Modifier
                            else Modifier
                                .shadow(4.dp, inputBarShapeFull)
                                .border(1.dp, ColorPalette.nokiInputBorder, inputBarShapeFull)
                        ),
                    shape = if (inputFocused) inputBarShapeFocused else inputBarShapeFull,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ColorPalette.textPrimary,
                        unfocusedTextColor = ColorPalette.textPrimary,
                        focusedContainerColor = if (inputFocused) Color.Transparent else ColorPalette.nokiInputBackgroundRef,
                        unfocusedContainerColor = ColorPalette.nokiInputBackgroundRef,
                        cursorColor = ColorPalette.theme,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent
                    ),
                    singleLine = true
                )
                // The 6dp gap sits between the field and whichever trailing button is showing, so
                // the field's weight shrinks by the same amount in both states.
                Spacer(Modifier.width(6.dp))
                // The send button is shown only while the field is focused. It receives the
                // current text and both message stores, so it works with or without a view model.
                if (inputFocused) {
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .border(
                                1.5.dp,
                                ColorPalette.nokiSendButtonBorderFocused,
                                RoundedCornerShape(50)
                            )
                            .clickable { sendMessage(viewModel, localSentMessages, inputText) },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_send),
                            contentDescription = stringResource(R.string.task_plan_list_more),
                            modifier = Modifier.size(22.dp),
                            tint = ColorPalette.whiteAlpha80
                        )
                    }
                } else {
                    // When unfocused, the trailing button opens the same single-image picker as
                    // the add button.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .shadow(4.dp, RoundedCornerShape(50))
                            .clickable { mediaPickerLauncher(PickerMediaType.Image) },
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(R.drawable.noki_button),
                            contentDescription = stringResource(R.string.common_content_description_add),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillBounds
                        )
                    }
                }
            }
        }
    }
}

/*
 * Renders the chat screen as one pull-to-refresh LazyColumn: an optional session header, the intro
 * section, grouped history sessions with a divider, and then the current messages.
 * ScrollableContentList keeps an auto-follow flag. Three effects write that flag: drag start,
 * bottom detection and a new user message. Two scroll effects read it, one keyed on message count
 * and one on the last message's content. The function also picks which message keeps the decision
 * card, which info-confirm card is latest and which reply gets the inline menu, then hands each
 * list to messageItems, which filters, de-duplicates and maps every message type to a cell.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.intro.ReviewCardSection
import com.lorvoro.nook_client.chatbot.intro.introSection
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.HistoryViewState
import com.lorvoro.nook_client.chatbot.model.InfoConfirmItem
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.RoundTagAction
import com.lorvoro.nook_client.chatbot.model.SolutionExperienceCase
import com.lorvoro.nook_client.chatbot.model.SuggestionCard
import com.lorvoro.nook_client.chatbot.model.SuggestionCardItem
import com.lorvoro.nook_client.chatbot.model.TaskRecommendItem
import com.lorvoro.nook_client.ui.theme.ColorPalette
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

/**
 * Every list, flag and id set comes from the caller, and every user action goes back out through a
 * callback. The only state kept here is the auto-follow flag and the pull-to-refresh state.
 * listState defaults to a remembered state but can be passed in, so the caller can also observe or
 * drive scrolling.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScrollableContentList(
    showIntro: Boolean,
    showSuggestion: Boolean,
    suggestions: List<SuggestionCard>,
    suggestionsLoading: Boolean = false,
    welcomePrologue: String? = null,
    onSuggestionClick: (SuggestionCard) -> Unit,
    onRefreshSuggestions: () -> Unit = {},
    messages: List<ChatMessage>,
    // ★ 历史会话（由外部传入） ★
    historySessions: List<ChatSession> = emptyList(),
    // ★ 历史会话视图状态 ★
    historyViewState: HistoryViewState = HistoryViewState.Hidden,
    // ★ 顶部显示的当前会话标签文案 ★
    currentSessionLabel: String = "",

    isRefreshing: Boolean = false,
    onRefresh: () -> Unit = {},
    modifier: Modifier = Modifier,
    listState: androidx.compose.foundation.lazy.LazyListState = androidx.compose.foundation.lazy.rememberLazyListState(),
    onSelectText: (ChatMessage) -> Unit = {},
    onCopyText: (ChatMessage) -> Unit = {},
    onRegenerate: (ChatMessage) -> Unit = {},
    onReport: (ChatMessage) -> Unit = {},
    onFavorite: (String) -> Unit = {},
    onCopySuccess: () -> Unit = {},
    onRoundTagClick: (RoundTagAction, String, String) -> Unit = { _, _, _ -> },
    onSuggestionCardItemClick: (SuggestionCardItem) -> Unit = {},
    onTaskRecommendItemClick: (TaskRecommendItem) -> Unit = {},
    onRefreshCardList: (messageId: String, type: Int) -> Unit = { _, _ -> },
    expandedThinkingCards: Set<String> = emptySet(),
    onToggleThinkingCardExpand: (String) -> Unit = {},
    onViewTask: () -> Unit = {},
    onReplan: (String) -> Unit = {},
    onAddToPlan: (String) -> Unit = {},
    onTimelineSeriesStartDateChanged: (cardId: String, date: LocalDate) -> Unit = { _, _ -> },
    onInfoConfirmEdit: (ChatMessage, InfoConfirmItem, String) -> Unit = { _, _, _ -> },
    onInfoConfirmConfirm: (ChatMessage) -> Unit = {},
    pendingInfoConfirmAnimationIds: Set<String> = emptySet(),
    onInfoConfirmAnimationConsumed: (String) -> Unit = {},
    onReviewCardClick: (ChatMessage) -> Unit = {},
    onStrategyPlanBookmark: (ChatMessage, Int) -> Unit = { _, _ -> },
    isNotificationEnabled: Boolean = true,
    onEnableNotification: () -> Unit = {},
    // ★ 是否还有更多历史记录可供懒加载 ★
    hasMoreHistory: Boolean = false,
    onLoadMoreHistory: () -> Unit = {},
    openingReviewCard: ChatMessage? = null,
    openingDecisionReceipt: ChatMessage? = null,
    onDecisionCardSend: (ChatMessage, Int) -> Unit = { _, _ -> },
    onDecisionCardMultiSend: (ChatMessage, List<Int>) -> Unit = { _, _ -> },
        onDecisionCardRequestKeyboard: (ChatMessage) -> Unit = {},
        composerFocusRequester: FocusRequester? = null,
        onDecisionCardDismiss: (ChatMessage) -> Unit = {},
        onSolutionActionClick: (String) -> Unit = {},
        onSolutionCaseClick: (SolutionExperienceCase) -> Unit = {},
    onMultiChoiceShowRequested: (List<QuestionnaireItem>) -> Unit = {}
) {
    // Starts true so the first messages are followed. A drag sets it false, the bottom detector
    // recomputes it, and it is set true again when a user message becomes the last visible one.
    var shouldAutoScroll by remember { mutableStateOf(true) }
    // Only messages with visibility set count here, so hidden messages never change the count or
    // the tail key used by the scroll effects below.
    val visibleMessages = messages.filter { it.visibility }
    val lastVisibleMsg = visibleMessages.lastOrNull()

    // 用户开始拖动列表时暂停自动跟随
    LaunchedEffect(listState) {
        // Only DragInteraction.Start is handled, and the effect restarts if a different listState
        // is passed in. snapshotFlow below emits only when its result changes. So a drag begun
        // while already at the bottom leaves the flag false until the list leaves the bottom and
        // comes back, or a new user message arrives.
        listState.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is DragInteraction.Start -> shouldAutoScroll = false
            }
        }
    }
    // 监听列表是否停在底部：仅在列表真实脱离底部时才关闭自动滚动
    LaunchedEffect(listState) {
        // Re-reads layoutInfo after each layout and emits only when the at-bottom result differs
        // from the previous one, so scrolling within the list does not rewrite the flag on every
        // frame.
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            val totalItemsCount = layoutInfo.totalItemsCount
            // An empty list counts as being at the bottom, so auto-follow stays on before any item
            // exists.
            if (totalItemsCount == 0) return@snapshotFlow true

            // Example: viewportEndOffset 2000 with the last item at offset 1800 and size 201 gives
            // 2001 <= 2001, which still counts as the bottom; a size of 202 would not. The item
            // must also be the final index, not merely the last one on screen.
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
            // 底部偏移判定，允许 1px 容差
            lastVisibleItem != null &&
                lastVisibleItem.index >= totalItemsCount - 1 &&
                (lastVisibleItem.offset + lastVisibleItem.size) <= (layoutInfo.viewportEndOffset + 1)
        }.collect { isAtBottom ->
            shouldAutoScroll = isAtBottom
        }
    }


    // Keyed on the id of the last visible message, so it runs when the tail message is replaced,
    // not while its text grows.
    LaunchedEffect(lastVisibleMsg?.id) {
        // 用户提交新问题（User 消息入列）时，重新开启自动跟随
        if (lastVisibleMsg?.role == MessageRole.User) {
            shouldAutoScroll = true
        }
    }

    // Counts only the current visible messages; historySessions are a separate list, so loading
    // more history never triggers the count-based scroll.
    val messageCount = visibleMessages.size

    // ★ 消息数量变化（在底部时）：滚动到底部 ★
    LaunchedEffect(messageCount) {
        // The flag is read once when the effect starts. A drag that begins during the delay does
        // not cancel this scroll, and a newer count change cancels it by restarting the effect.
        if (messageCount > 0 && shouldAutoScroll) {
            // 等布局稳定后再滚动
            kotlinx.coroutines.delay(50)
            // totalItemsCount includes the header, intro, history, load-more, divider and spacer
            // items, so the target is the last row of the whole list rather than an index into
            // messages.
            val totalItems = listState.layoutInfo.totalItemsCount
            if (totalItems > 0) {
                // Int.MAX_VALUE as the offset asks for a scroll past the top of the last item. The
                // list stops at its end, so the bottom of a tall last item is shown instead of its
                // top.
                listState.animateScrollToItem(totalItems - 1, Int.MAX_VALUE)
            }
        }
    }

// ★ 最后一条消息内容变化（打字机吐字、加载完成等）时，滚动锁底 ★
// 比 messageCount 更精细：只要最后一条消息的 id、text、type 或思考内容变了就触发
    // ★ 定义变量，用来感知内容变化 ★
    val lastMessage = visibleMessages.lastOrNull()
    // Example: a streaming reply with id m7, 120 characters of text and no thinking card gives
    // m7_120_<type>_0; each new chunk changes the length and restarts the effect. Only lengths are
    // compared, so a change that keeps the same length and type triggers nothing.
    val contentChangeKey = lastMessage?.let { 
        "${it.id}_${it.text.length}_${it.type}_${it.thinkingCard?.content?.length ?: 0}" 
    }

    // Uses scrollToItem without animation, so each content change jumps straight to the end
    // without waiting. totalItems is read from the last measured layout.
    LaunchedEffect(contentChangeKey) {
        // A null key means there is no visible message, so there is nothing to follow.
        if (shouldAutoScroll && contentChangeKey != null) {
            val totalItems = listState.layoutInfo.totalItemsCount
            if (totalItems > 0) {
                listState.scrollToItem(totalItems - 1, Int.MAX_VALUE)
            }
        }
    }


    // Read once here and passed down, so every message row, in both history and the current list,
    // can clear focus on tap.
    val focusManager = LocalFocusManager.current
    val pullToRefreshState = rememberPullToRefreshState()

    // With the indicator slot left empty, the pull gesture still calls onRefresh and follows
    // isRefreshing, but nothing is drawn for it.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        state = pullToRefreshState,
        modifier = modifier,
        indicator = {
            // ★ 移除默认指示器 ★
        }
    ) {
        // Rows from the top are: session header, intro section, history sessions with the
        // load-more trigger and divider, intro spacer, and current messages. Keys are given
        // explicitly. Compose throws on a repeated key, so messages are de-duplicated and history
        // keys carry a prefix.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            state = listState,

            // ★ 底部留一点空间 ★
            contentPadding = PaddingValues(
                top = 0.dp,
                bottom = 8.dp
            )
        ) {
            // 1) 置顶的会话提示（历史可见时不显示）：
            //    - Prompt：提示去拉取历史（文案来自字符串资源）
            //    - 其他：有标签文案时展示当前会话标签
            if (historyViewState != HistoryViewState.Visible) {
                // Any state other than Prompt shows the header only when currentSessionLabel is
                // non-empty; Prompt shows it even with an empty label.
                val shouldShowHeader = when (historyViewState) {
                    HistoryViewState.Prompt -> true
                    else -> currentSessionLabel.isNotEmpty()
                }
                if (shouldShowHeader) {
                    item(key = "session_label") {
                        val headerText = if (historyViewState == HistoryViewState.Prompt) {
                            // The resource text is trimmed, so stray leading or trailing
                            // whitespace does not shift the centered label.
                            stringResource(R.string.chatbot_pull_history_hint).trim()
                        } else {
                            currentSessionLabel
                        }
                        CurrentSessionLabel(headerText)
                    }
                }
            }   

            // 2) 介绍卡片 + 推荐文案
            introSection(
                showIntro = showIntro,
                showHistoryHint = false,
                showSuggestion = showSuggestion,
                suggestions = suggestions,
                suggestionsLoading = suggestionsLoading,
                welcomePrologue = welcomePrologue,
                onSuggestionClick = onSuggestionClick,
                onRefreshSuggestions = onRefreshSuggestions,
                openingReviewCard = openingReviewCard,
                onReviewCardClick = onReviewCardClick,
                openingDecisionReceipt = openingDecisionReceipt
            )

            // 先在当前消息中找，找不到且历史可见时再从最新的历史会话往前找
            val latestInfoConfirmCardMessageId = messages
                .lastOrNull { it.visibility && it.infoConfirmCard != null }
                ?.id
                ?: if (historyViewState == HistoryViewState.Visible) {
                    // Used only when no current visible message carries an info-confirm card and
                    // history is shown. asReversed walks the sessions from the end of the list,
                    // and within a session the last matching visible message wins. Example:
                    // sessions [s1, s2], where s2 has none and s1 ends with card c3, gives c3. The
                    // result is null when nothing matches or history is hidden.
                    historySessions.asReversed().firstNotNullOfOrNull { session ->
                        session.messages.lastOrNull { it.visibility && it.infoConfirmCard != null }?.id
                    }
                } else {
                    null
                }
            // Same lookup for decision cards. The resulting id names the one message, across
            // history and the current session, that is allowed to keep its decisionCard when the
            // lists are mapped below.
            val latestDecisionCardMessageId = messages
                .lastOrNull { it.visibility && it.decisionCard != null }
                ?.id
                ?: if (historyViewState == HistoryViewState.Visible) {
                    historySessions.asReversed().firstNotNullOfOrNull { session ->
                        session.messages.lastOrNull { it.visibility && it.decisionCard != null }?.id
                    }
                } else {
                    null
                }

            // 3) 本地持久化的历史会话（按会话分组 + 时间）
            if (historyViewState == HistoryViewState.Visible && historySessions.isNotEmpty()) {
                // Each session emits a time header and then its messages. Every other message is
                // copied with decisionCard set to null, so only the latest decision-card message
                // can draw a decision card.
                historySessions.forEach { session ->
                    // 3.1 分段时间标题：yyyy/MM/dd HH:mm 内容由AI生成
                    item(key = "history_time_${session.contextId}_${session.sessionStartTime}") {
                        // The key combines contextId and start time, so headers of different
                        // sessions stay distinct from each other and from message keys.
                        SessionTimeSeparator(session.sessionStartTime)
                    }
                    // Row keys get the h_ prefix plus context id and start time, so one message id
                    // in history and in the current list does not collide. latestAssistantTextId
                    // and regenerateMenuId are left at null, so no history reply is marked latest
                    // or gets the inline menu.
                    messageItems(
                        messages = session.messages.map { if (it.decisionCard != null && it.id != latestDecisionCardMessageId) it.copy(decisionCard = null) else it },
                        keyPrefix = "h_${session.contextId}_${session.sessionStartTime}_",
                        focusManager = focusManager,
                        onSelectText = onSelectText,
                        onCopyText = onCopyText,
                        onRegenerate = onRegenerate,
                        onReport = onReport,
                        onFavorite = onFavorite,
                        onCopySuccess = onCopySuccess,
                        onRoundTagClick = onRoundTagClick,
                        onSuggestionCardItemClick = onSuggestionCardItemClick,
                        onTaskRecommendItemClick = onTaskRecommendItemClick,
                        onRefreshCardList = onRefreshCardList,
                        expandedThinkingCards = expandedThinkingCards,
                        onToggleThinkingCardExpand = onToggleThinkingCardExpand,
                        onViewTask = onViewTask,
                        onReplan = onReplan,
                        onAddToPlan = onAddToPlan,
                        onTimelineSeriesStartDateChanged = onTimelineSeriesStartDateChanged,
                        onInfoConfirmEdit = onInfoConfirmEdit,
                        onInfoConfirmConfirm = onInfoConfirmConfirm,
                        pendingInfoConfirmAnimationIds = pendingInfoConfirmAnimationIds,
                        onInfoConfirmAnimationConsumed = onInfoConfirmAnimationConsumed,
                        latestInfoConfirmCardId = latestInfoConfirmCardMessageId,
                        onReviewCardClick = onReviewCardClick,
                        onStrategyPlanBookmark = onStrategyPlanBookmark,
                        isNotificationEnabled = isNotificationEnabled,
                        onEnableNotification = onEnableNotification,
                        onDecisionCardSend = onDecisionCardSend,
                        onDecisionCardMultiSend = onDecisionCardMultiSend,
                        onDecisionCardRequestKeyboard = onDecisionCardRequestKeyboard,
                        composerFocusRequester = composerFocusRequester,
                        onDecisionCardDismiss = onDecisionCardDismiss,
                        onSolutionActionClick = onSolutionActionClick,
                        onSolutionCaseClick = onSolutionCaseClick,
                        onMultiChoiceShowRequested = onMultiChoiceShowRequested
                    )
                }

                // The item below draws nothing. LazyColumn composes it only when it is laid out in
                // or near the viewport. Its LaunchedEffect(Unit) calls onLoadMoreHistory once each
                // time it enters composition, which happens when the user reaches the end of the
                // history sessions, just above the divider.
                val hasMore = hasMoreHistory
                if (hasMore) {
                    item(key = "load_more_history") {
                        // ★ 该条目被组合时触发加载更多历史 ★
                        androidx.compose.runtime.LaunchedEffect(Unit) {
                            onLoadMoreHistory()
                        }
                    }
                }
                // 3.3 历史分割线：仅在有历史会话时显示
                item(key = "history_divider") {
                    // Shown whenever history is visible and has at least one session, below the
                    // load-more trigger if present.
                    HistoryDivider()
                }
            }

            // 介绍区与消息列表之间的分隔项
            if (showIntro && messages.isNotEmpty()) {
                // An empty row with a stable key that only separates the intro from the messages.
                // The check uses messages, so hidden messages still count toward it.
                item(key = "intro_messages_spacer") {
                }
            }

            // 5) 当前会话消息：
            //    - 最后一条可见消息是未停止回答的失败 AssistantText（非历史）时，记录其 id
            //    - 最后一条可见消息是非历史 AssistantText 时，记录其 id 用于显示更多菜单
            val currentVisibleMessages = messages.filter { it.visibility }
            // Set only when the last visible current message is a SystemTip whose text equals the
            // stop-tip literal. When set, it suppresses the failed-reply anchor below.
            val latestSystemTipMessageId = currentVisibleMessages.lastOrNull()
                ?.takeIf { it.type == MessageType.SystemTip && it.text == "已停止回答" }
                ?.id
            // Example: a tail of [user, failed AssistantText] gives the failed reply's id; [user,
            // reply, stop tip] gives null; a tail reply that did not fail also gives null.
            val stopTipAnchorMessageId = if (latestSystemTipMessageId != null) {
                null
            } else {
                currentVisibleMessages.lastOrNull()
                    ?.takeIf { it.type == MessageType.AssistantText && it.status == MessageStatus.Failed && !it.isHistory }
                    ?.id
            }

            // Id of the last visible message when it is a non-history AssistantText, whatever its
            // status. It is passed as regenerateMenuId so that reply shows the inline menu.
            val latestRegenerateEligibleId = currentVisibleMessages
                .takeIf { it.isNotEmpty() }
                ?.last()
                ?.takeIf { it.type == MessageType.AssistantText && !it.isHistory }
                ?.id

            // Current messages use an empty key prefix, so their keys are the raw ids. The h_
            // prefix on history rows keeps the two sets apart.
            messageItems(
                messages = messages.map { if (it.decisionCard != null && it.id != latestDecisionCardMessageId) it.copy(decisionCard = null) else it },
                keyPrefix = "",
                focusManager = focusManager,
                onSelectText = onSelectText,
                onCopyText = onCopyText,
                onRegenerate = onRegenerate,
                onReport = onReport,
                onFavorite = onFavorite,
                onCopySuccess = onCopySuccess,
                onRoundTagClick = onRoundTagClick,
                onSuggestionCardItemClick = onSuggestionCardItemClick,
                onTaskRecommendItemClick = onTaskRecommendItemClick,
                onRefreshCardList = onRefreshCardList,
                expandedThinkingCards = expandedThinkingCards,
                onToggleThinkingCardExpand = onToggleThinkingCardExpand,
                latestAssistantTextId = stopTipAnchorMessageId,
                regenerateMenuId = latestRegenerateEligibleId,
                onViewTask = onViewTask,
                onReplan = onReplan,
                onAddToPlan = onAddToPlan,
                onTimelineSeriesStartDateChanged = onTimelineSeriesStartDateChanged,
                onInfoConfirmEdit = onInfoConfirmEdit,
                onInfoConfirmConfirm = onInfoConfirmConfirm,
                pendingInfoConfirmAnimationIds = pendingInfoConfirmAnimationIds,
                onInfoConfirmAnimationConsumed = onInfoConfirmAnimationConsumed,
                latestInfoConfirmCardId = latestInfoConfirmCardMessageId,
                onReviewCardClick = onReviewCardClick,
                onStrategyPlanBookmark = onStrategyPlanBookmark,
                isNotificationEnabled = isNotificationEnabled,
                onEnableNotification = onEnableNotification,
                onDecisionCardSend = onDecisionCardSend,
                onDecisionCardMultiSend = onDecisionCardMultiSend,
                onDecisionCardRequestKeyboard = onDecisionCardRequestKeyboard,
                composerFocusRequester = composerFocusRequester,
                onDecisionCardDismiss = onDecisionCardDismiss,
                onSolutionActionClick = onSolutionActionClick,
                onSolutionCaseClick = onSolutionCaseClick,
                onMultiChoiceShowRequested = onMultiChoiceShowRequested
            )
        }
    }
}

/** 消息列表：过滤可见消息并去重，按消息类型显示对应的功能卡片 */
private fun LazyListScope.messageItems(
    messages: List<ChatMessage>,
    keyPrefix: String,
    focusManager: androidx.compose.ui.focus.FocusManager,
    onSelectText: (ChatMessage) -> Unit,
    onCopyText: (ChatMessage) -> Unit,
    onRegenerate: (ChatMessage) -> Unit,
    onReport: (ChatMessage) -> Unit,
    onFavorite: (String) -> Unit = {},
    onCopySuccess: () -> Unit = {},
    onRoundTagClick: (RoundTagAction, String, String) -> Unit,
    onSuggestionCardItemClick: (SuggestionCardItem) -> Unit,
    onTaskRecommendItemClick: (TaskRecommendItem) -> Unit,
    onRefreshCardList: (messageId: String, type: Int) -> Unit,
    expandedThinkingCards: Set<String> = emptySet(),
    onToggleThinkingCardExpand: (String) -> Unit = {},
    latestAssistantTextId: String? = null,
    regenerateMenuId: String? = null,
    onViewTask: () -> Unit = {},
    onReplan: (String) -> Unit = {},
    onAddToPlan: (String) -> Unit = {},
    onTimelineSeriesStartDateChanged: (cardId: String, date: LocalDate) -> Unit = { _, _ -> },
    onInfoConfirmEdit: (ChatMessage, InfoConfirmItem, String) -> Unit = { _, _, _ -> },
    onInfoConfirmConfirm: (ChatMessage) -> Unit = {},
    pendingInfoConfirmAnimationIds: Set<String> = emptySet(),
    onInfoConfirmAnimationConsumed: (String) -> Unit = {},
    latestInfoConfirmCardId: String? = null,
    onReviewCardClick: (ChatMessage) -> Unit = {},
    onStrategyPlanBookmark: (ChatMessage, Int) -> Unit = { _, _ -> },
    isNotificationEnabled: Boolean = true,
    onEnableNotification: () -> Unit = {},
    onDecisionCardSend: (ChatMessage, Int) -> Unit = { _, _ -> },
    onDecisionCardMultiSend: (ChatMessage, List<Int>) -> Unit = { _, _ -> },
    onDecisionCardRequestKeyboard: (ChatMessage) -> Unit = {},
    composerFocusRequester: FocusRequester? = null,
    onDecisionCardDismiss: (ChatMessage) -> Unit = {},
    onSolutionActionClick: (String) -> Unit = {},
    onSolutionCaseClick: (SolutionExperienceCase) -> Unit = {},
    onMultiChoiceShowRequested: (List<QuestionnaireItem>) -> Unit = {}
) {
    // Hidden messages are dropped and only the first message of each id is kept, because keys are
    // built from ids and LazyColumn requires them to be unique.
    val filteredMessages = messages
        .filter { it.visibility }
        .distinctBy { it.id }
    // Matches by type, so only UserText and UserImageText mark the start of the current round; the
    // result is -1 when there is none.
    val lastUserIdx = filteredMessages.indexOfLast {
        it.type == MessageType.UserText || it.type == MessageType.UserImageText
    }
    // drop keeps the last user message and everything after it. With no user message, maxOf turns
    // -1 into 0 and the whole list is the round. Example: [u1, a1, u2, t2] gives lastUserIdx 2 and
    // the round [u2, t2].
    val currentRoundMessages = filteredMessages.drop(maxOf(lastUserIdx, 0))
    // 当前轮次中是否有未停止、未完成的思考卡片；有则不显示输入中占位
    val hasVisibleThinkingCard = currentRoundMessages.any {
        // A thinking card counts unless its systemCallCmd is Stop or its timeline is complete. A
        // message of this type with a null thinkingCard passes both checks and still counts.
        it.type == MessageType.AssistantThinkingCard &&
            it.thinkingCard?.systemCallCmd != "Stop" &&
            it.thinkingCard?.isTimelineComplete != true
    }

    // index is the position in filteredMessages. The SystemTip branch uses it to test whether the
    // tip is last and to slice the rows before it.
    itemsIndexed(
        items = filteredMessages,
        key = { _, msg -> keyPrefix + msg.id }
    ) { index, message ->
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.pointerInput(Unit) {
                // A tap anywhere on a row clears focus from whatever holds it, so tapping a
                // message leaves the input field.
                detectTapGestures(
                    onTap = {
                        focusManager.clearFocus()
                    }
                )
            }
        ) {
            // Several branches can compose nothing: typing while a thinking card is active,
            // decision cards, and review cards without data. The row still exists and keeps its
            // key.
            when (message.type) {
                MessageType.UserText -> {
                    UserTextMessageCell(
                        message = message,
                        onSelectText = onSelectText,
                        onCopyText = onCopyText,
                        onRegenerate = onRegenerate,
                        onReport = onReport,
                        onFavorite = onFavorite,
                        onCopySuccess = onCopySuccess
                    )
                }

                MessageType.UserImageText -> {
                    UserImageTextMessageCell(message = message)
                }

                MessageType.AssistantText -> {
                    androidx.compose.foundation.layout.Column {
                        // Example: a failed tail reply a5 is both latestAssistantTextId and
                        // regenerateMenuId, so it is flagged latest and shows the menu. A tail
                        // reply a6 that did not fail gets the menu but not the latest flag.
                        AssistantTextMessageCell(
                            message = message,
                            onSelectText = onSelectText,
                            onCopyText = onCopyText,
                            onRegenerate = onRegenerate,
                            onReport = onReport,
                            onFavorite = onFavorite,
                            onCopySuccess = onCopySuccess,
                            isLatestAssistantTextMessage = message.id == latestAssistantTextId,
                            showMoreMenuInline = message.id == regenerateMenuId || message.id == latestAssistantTextId,
                            onMultiChoiceShowRequested = onMultiChoiceShowRequested
                        )
                        // Only the message chosen as the latest decision card still has
                        // decisionCard here, because the caller nulls it on copies of all others.
                        // The keyboard request is bound to this message.
                        if (message.decisionCard != null) {
                            DecisionCardCell(
                                message = message,
                                onSend = onDecisionCardSend,
                                onMultiSend = onDecisionCardMultiSend,
                                onRequestKeyboard = { onDecisionCardRequestKeyboard(message) },
                                composerFocusRequester = composerFocusRequester,
                                onDismiss = onDecisionCardDismiss
                            )
                        }
                    }
                }

                MessageType.AssistantTyping -> {
                    // Hidden while the current round has an active thinking card, so the typing
                    // placeholder and the thinking card do not appear together.
                    if (!hasVisibleThinkingCard) {
                        AssistantTypingCell(message = message)
                    }
                }

                MessageType.AssistantThinkingCard -> {
                    // Expansion lives in the caller's expandedThinkingCards; this row only reads
                    // the set and reports toggles by id.
                    ThinkingCardCell(
                        message = message,
                        isContentExpanded = expandedThinkingCards.contains(message.id),
                        onToggleContentExpand = onToggleThinkingCardExpand,
                        onCopyText = onCopyText,
                        onReport = onReport,
                        onFavorite = onFavorite,
                        onCopySuccess = onCopySuccess
                    )
                }

                MessageType.AssistantTimelineCard -> {
                    // The date callback is wrapped to add this message's id, so the caller
                    // receives the card id together with the new start date.
                    TimelineCardCell(
                        message = message,
                        onReplan = onReplan,
                        onAddToPlan = onAddToPlan,
                        onSeriesStartDateChanged = { date ->
                            onTimelineSeriesStartDateChanged(message.id, date)
                        },
                        onViewTask = onViewTask
                    )
                }

                MessageType.AssistantRoundTagCard -> {
                    RoundTagCardCell(
                        message = message,
                        onTagClick = onRoundTagClick,
                        onViewTask = onViewTask,
                        isNotificationEnabled = isNotificationEnabled,
                        onEnableNotification = onEnableNotification
                    )
                }

                MessageType.AssistantSuggestionCard -> {
                    // Refresh asks for this card's type, 6.
                    SuggestionCardListCell(
                        message = message,
                        onItemClick = onSuggestionCardItemClick,
                        onRefresh = RefreshCardListTypeSixAction(onRefreshCardList, message)
                    )
                }

                MessageType.AssistantTaskRecommendCard -> {
                    // Refresh asks for this card's type, 7.
                    TaskRecommendCardCell(
                        message = message,
                        onItemClick = onTaskRecommendItemClick,
                        onRefresh = RefreshCardListTypeSevenAction(onRefreshCardList, message)
                    )
                }

                MessageType.AssistantStrategyPlanCard -> {
                    StrategyPlanCardCell(
                        message = message,
                        onBookmarkClick = { msg, index -> onStrategyPlanBookmark(msg, index) }
                    )
                }

                MessageType.AssistantDecisionCard -> {
                    // DecisionCard is rendered inline under the AssistantText message
                }

                MessageType.AssistantDecisionReceiptCard -> {
                    // Receipts reuse the assistant text cell and pass only the select, copy and
                    // favorite handlers; the latest and inline-menu flags are not passed.
                    AssistantTextMessageCell(
                        message = message,
                        onSelectText = onSelectText,
                        onCopyText = onCopyText,
                        onFavorite = onFavorite
                    )
                }

                MessageType.AssistantInfoConfirmCard -> {
                    // isLatestCard is true for every info-confirm card when no latest id was
                    // found, and otherwise only for the matching one. The entrance animation plays
                    // only for ids in pendingInfoConfirmAnimationIds. Once played, this id is
                    // reported through onInfoConfirmAnimationConsumed.
                    InfoConfirmCardCell(
                        message = message,
                        isLatestCard = latestInfoConfirmCardId == null || message.id == latestInfoConfirmCardId,
                        shouldPlayEntranceAnimation = pendingInfoConfirmAnimationIds.contains(message.id),
                        onEditTriggered = { item, triggerEvent -> onInfoConfirmEdit(message, item, triggerEvent) },
                        onConfirm = onInfoConfirmConfirm,
                        onEntranceAnimationPlayed = { onInfoConfirmAnimationConsumed(message.id) }
                    )
                }

                MessageType.AssistantReviewCard -> {
                    // A review-card message whose reviewCard is null renders nothing.
                    message.reviewCard?.let { reviewData ->
                        ReviewCardSection(
                            data = reviewData,
                            onClick = { onReviewCardClick(message) }
                        )
                    }
                }

                MessageType.AssistantSolutionRecommendCard -> {
                    SolutionRecommendCardCell(
                        message = message,
                        onActionClick = onSolutionActionClick,
                        onCaseClick = onSolutionCaseClick
                    )
                }

                MessageType.SystemTip -> {
                    // Compared against the filtered list, so hidden or duplicate messages after
                    // the tip do not stop it from counting as last.
                    val currentIsLast = index == filteredMessages.lastIndex
                    val isStopTip = message.text == "已停止回答"

                    // A context message is resolved only for the current session's final stop tip;
                    // for any other tip it is null.
                    val contextMessage = if (currentIsLast && isStopTip && !message.isHistory) {
                        // 只取最后一个 User 消息之后的消息切片，避免匹配到之前轮次的消息
                        val latestUserIdx = filteredMessages.subList(0, index).indexOfLast { it.role == MessageRole.User }
                        // Matches by role here, unlike the type-based round check above. The slice
                        // runs from just after the latest user message up to the tip, excluding
                        // the tip, or from 0 when there is no user message. Example: [u1, t1, a1,
                        // tip] gives latestUserIdx 0, slice [t1, a1], and resolved a1.
                        val currentRoundMessages = filteredMessages.subList(if(latestUserIdx >= 0) latestUserIdx + 1 else 0, index)
                        
                        val resolved = currentRoundMessages
                            .lastOrNull { it.role == MessageRole.Assistant && (it.type == MessageType.AssistantText || it.type == MessageType.AssistantTyping) }
                        // Falls back to the tip itself when the round has no assistant text or
                        // typing message, so a final stop tip always gets a non-null context.
                        resolved ?: message
                    } else {
                        null
                    }
                    SystemTipCell(
                        message = message,
                        onRegenerate = onRegenerate,
                        onCopyText = onCopyText,
                        onFavorite = onFavorite,
                        onReport = onReport,
                        contextMessage = contextMessage
                    )
                }
            }
        }
    }
}

@Composable
private fun SessionTimeSeparator(sessionStartTime: Long) {
    // A new SimpleDateFormat is built on each composition with the default locale and time zone,
    // and sessionStartTime is read as epoch milliseconds. Example: 0 in a UTC zone gives
    // 1970/01/01 00:00.
    val labelText = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date(sessionStartTime))
    Text(
        text = "$labelText 内容由AI生成",
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
        color = ColorPalette.neutral999,
        fontSize = 12.sp,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center
    )
}

@Composable
internal fun HistoryDivider() {
    // The two dividers split the remaining width equally through weight(1f), which keeps the text
    // centered. The spaces inside the text keep it clear of the lines.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        androidx.compose.material3.HorizontalDivider(
            modifier = Modifier.weight(1f),
            thickness = 0.5.dp,
            color = ColorPalette.neutralD9D9D9
        )
        Text(
            text = "  以上为对话历史 内容由AI生成  ",
            color = ColorPalette.neutral999,
            fontSize = 12.sp
        )
        androidx.compose.material3.HorizontalDivider(
            modifier = Modifier.weight(1f),
            thickness = 0.5.dp,
            color = ColorPalette.neutralD9D9D9
        )
    }
}

@Composable
private fun CurrentSessionLabel(label: String) {
    // Shows either the trimmed pull-history prompt or the current session label, depending on the
    // history view state chosen by the caller.
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 0.dp),
        color = ColorPalette.neutral999,
        fontSize = 12.sp,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center
    )
}

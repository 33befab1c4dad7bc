/*
 * Renders a chat transcript as a lazy vertical list with one cell composable per message type.
 * Messages are filtered to visible ones and deduplicated by id. The list scrolls to the newest
 * message when the visible count changes, and caller callbacks reach only the assistant text and
 * solution-recommendation cells.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.chatbot.intro.ReviewCardSection
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.ReviewCardData
import com.lorvoro.nook_client.chatbot.model.SolutionExperienceCase

@Composable
fun ChatMessageList(
    messages: List<ChatMessage>,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    onSolutionActionClick: (String) -> Unit = {},
    onSolutionCaseClick: (SolutionExperienceCase) -> Unit = {},
    onMultiChoiceShowRequested: (List<QuestionnaireItem>) -> Unit = {}
) {
    val chatVisibleMessages = messages.filter { it.visibility }
    // distinctBy keeps the first message for each id and drops later ones, because the LazyColumn
    // keys below are these ids and Compose rejects two items with the same key.
    val renderedMessages = chatVisibleMessages.distinctBy { it.id }
    
    // Scroll to the last visible message whenever the visible count changes
    LaunchedEffect(chatVisibleMessages.count()) {
        // Keyed on the count, so an in-place edit that keeps the count does not scroll again; the
        // guard avoids asking for index -1 on an empty list.
        if (chatVisibleMessages.isNotEmpty()) {
            // Int.MAX_VALUE as the pixel offset past the item's start scrolls as far as the list
            // allows, so a tall last message shows to its bottom.
            listState.animateScrollToItem(chatVisibleMessages.lastIndex, Int.MAX_VALUE)
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(vertical = 8.dp)
    ) {
        items(
            count = renderedMessages.size,
            key = { renderedMessages[it].id }
        ) { index ->
            val msg = renderedMessages[index]
            when (msg.type) {
                MessageType.UserText -> UserTextMessageCell(msg)
                MessageType.UserImageText -> UserImageTextMessageCell(msg)
                MessageType.AssistantText -> AssistantTextMessageCell(msg, onMultiChoiceShowRequested = onMultiChoiceShowRequested)
                MessageType.AssistantTyping -> AssistantTypingCell(msg)
                MessageType.AssistantThinkingCard -> ThinkingCardCell(msg)
                MessageType.AssistantTimelineCard -> TimelineCardCell(msg)
                MessageType.AssistantRoundTagCard -> RoundTagCardCell(msg)
                MessageType.AssistantSuggestionCard -> SuggestionCardListCell(msg)
                MessageType.AssistantTaskRecommendCard -> TaskRecommendCardCell(msg)
                MessageType.AssistantStrategyPlanCard -> StrategyPlanCardCell(msg)
                // Decision cards hold a list slot under their id but draw nothing.
                MessageType.AssistantDecisionCard -> {}
                // Receipts reuse the text cell without the multi-choice callback, so that cell's
                // default applies.
                MessageType.AssistantDecisionReceiptCard -> AssistantTextMessageCell(msg)
                MessageType.AssistantInfoConfirmCard -> InfoConfirmCardCell(msg)
                MessageType.AssistantReviewCard -> {
                    // A review message without card data falls back to a default ReviewCardData,
                    // and taps on it do nothing.
                    val reviewCard = msg.reviewCard ?: ReviewCardData()
                    ReviewCardSection(data = reviewCard, onClick = {})
                }
                MessageType.AssistantSolutionRecommendCard -> SolutionRecommendCardCell(
                    message = msg,
                    onActionClick = onSolutionActionClick,
                    onCaseClick = onSolutionCaseClick
                )
                MessageType.SystemTip -> SystemTipCell(msg)
            }
        }
    }
}

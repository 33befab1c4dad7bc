package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.tracking.ChatTrackingHelper
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private data class UploadResult(
        val url: String? = null,
        val errorMessage: String? = null
    )
    
    private val _conversationState = MutableStateFlow(ChatConversationState())
    
    // 核心状态：会话列表
    private val _historySessions = MutableStateFlow(emptyList<ChatSession>())

    private val _showFavoriteSuccess = MutableStateFlow(false)
    private val _favoriteSuccessSourceType = MutableStateFlow<String?>(null)
    /**
     * The buffer lets tryEmit succeed while a collector is busy. Nothing is replayed, so an event
     * sent with no collector is lost.
     */
    private val _navigateToFavorites = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val _favoriteError = MutableStateFlow(false)

    private var currentReviewTrackingMessage: ChatMessage? = null
    private var currentReviewShownAtMillis: Long? = null

    private fun updateStrategyCardStateByMessageId(messageId: String, itemIndex: Int, isBookmarked: Boolean) {

        fun updateMessages(msgs: List<ChatMessage>): List<ChatMessage> {

            return msgs.map { msg ->

                if (msg.id == messageId) {

                    val card = msg.strategyPlanCard

                    if (card != null) {

                        val items = card.resolvedItems()

                        // An index at or past the end leaves the message unchanged.
                        if (itemIndex < items.size) {

                            val newItems = items.mapIndexed { i, item ->

                                if (i == itemIndex) item.copy(isBookmarked = isBookmarked) else item

                            }

                            return@map msg.copy(strategyPlanCard = card.copy(items = newItems))

                        }

                    }

                }

                msg

            }

        }

        // The live conversation and every history session are updated together so they show the
        // same bookmark state.
        _conversationState.update { state ->
            state.copy(messages = updateMessages(state.messages))
        }

        _historySessions.update { sessions ->
            sessions.map { session ->
                session.copy(messages = updateMessages(session.messages))
            }
        }

        saveCurrentSession()

        // History is saved after both flows are updated, so the stored list includes the change.
        ChatHistoryRepository.saveSessions(getApp(), _historySessions.value)

    }

    private fun updateStrategyCardStateByCardId(cardId: Long, isBookmarked: Boolean) {

        fun updateMessages(msgs: List<ChatMessage>): List<ChatMessage> {

            return msgs.map { msg ->

                val card = msg.strategyPlanCard

                if (card != null) {

                    val items = card.resolvedItems()

                    // This matches by item id across every message, so each item with that id is
                    // updated wherever it appears.
                    val hasTarget = items.any { it.id == cardId }

                    if (hasTarget) {

                        val newItems = items.map { item ->

                            if (item.id == cardId) item.copy(isBookmarked = isBookmarked) else item

                        }

                        return@map msg.copy(strategyPlanCard = card.copy(items = newItems))

                    }

                }

                msg

            }

        }

        _conversationState.update { state ->
            state.copy(messages = updateMessages(state.messages))
        }

        _historySessions.update { sessions ->
            sessions.map { session ->
                session.copy(messages = updateMessages(session.messages))
            }
        }

        saveCurrentSession()

        ChatHistoryRepository.saveSessions(getApp(), _historySessions.value)

    }

    fun dismissFavoriteSuccess() {

        _showFavoriteSuccess.value = false

        _favoriteSuccessSourceType.value = null

    }

    fun onViewFavorites() {

        _showFavoriteSuccess.value = false

        _favoriteSuccessSourceType.value = null

        _navigateToFavorites.tryEmit(Unit)

    }

    fun dismissFavoriteError() {

        _favoriteError.value = false

    }

    fun onReviewCardClicked(message: ChatMessage) {

        // Any card still being tracked is reported first as not taken. Otherwise starting the new
        // card would overwrite its message and start time, and the earlier view would never be
        // sent.
        flushReviewCardTrack(hasFollowUp = false)

        currentReviewTrackingMessage = message

        currentReviewShownAtMillis = System.currentTimeMillis()

        // A message without a review card reports a rate of 0.
        ChatTrackingHelper.trackReflectionCardClick(sessionCompletionRate = message.reviewCard?.completionRate ?: 0f)

    }

    private fun flushReviewCardTrack(hasFollowUp: Boolean) {

        // Nothing is reported unless both the message and its start time are set.
        val message = currentReviewTrackingMessage ?: return

        val shownAt = currentReviewShownAtMillis ?: return

        // Elapsed time is clamped at zero in case the clock moves backwards, then turned into
        // seconds; for example, 2500 ms gives 2.5.
        val staySeconds = (System.currentTimeMillis() - shownAt).coerceAtLeast(0L) / 1000.0

        ChatTrackingHelper.trackViewReviewCard(

            message = message,

            staySeconds = staySeconds,

            took = hasFollowUp

        )

        // Clearing both fields ensures a second flush reports nothing until another card is
        // clicked.
        currentReviewTrackingMessage = null

        currentReviewShownAtMillis = null

    }

    fun hasMoreHistory(): Boolean = false

    fun loadMoreHistory() {}

    companion object

}

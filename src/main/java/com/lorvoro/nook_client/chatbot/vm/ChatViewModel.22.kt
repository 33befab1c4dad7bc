package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.showShortToast
import com.lorvoro.nook_client.chatbot.DecisionCardFavoriteEventBus
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.chatbot.service.ChatFavoriteApi
import com.lorvoro.nook_client.chatbot.service.ChatFavoriteRequest
import com.lorvoro.nook_client.chatbot.service.GuideTypesApi
import com.lorvoro.nook_client.page.favorites.data.UserFavoritesApi
import com.lorvoro.nook_client.tracking.ChatTrackingHelper
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val guideTypesApi: GuideTypesApi = HttpRequest.create(GuideTypesApi::class.java)
    private val chatFavoriteApi: ChatFavoriteApi = HttpRequest.create(ChatFavoriteApi::class.java)
    private val userFavoritesApi: UserFavoritesApi = HttpRequest.create(UserFavoritesApi::class.java)
    
    /**
     * Parses various timestamp formats from API response
     * Supports: numeric values, LocalDateTime strings and numeric strings
     */
    private fun parseTimestamp(element: JsonElement?): Long? {
        if (element == null || element.isJsonNull) return null
        
        return try {
            when {
                element.isJsonPrimitive -> {
                    val primitive = element.asJsonPrimitive
                    when {
                        primitive.isNumber -> {
                            // Numeric timestamp
                            primitive.asLong
                        }
                        // A string that is neither an ISO local date-time nor a whole number
                        // yields null rather than throwing.
                        primitive.isString -> {
                            val str = primitive.asString
                            // Try parsing as LocalDateTime string
                            try {
                                // ISO local date-time text with no offset; it is read as
                                // device-local time, so the same string gives different epoch
                                // millis on devices in different zones.
                                val localDateTime = LocalDateTime.parse(str)
                                localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                            } catch (e: Exception) {
                                // Try parsing as numeric string
                                str.toLongOrNull() ?: null
                            }
                        }
                        else -> null
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            // Any conversion failure, such as asLong on a non-integral number, is reported as "no
            // timestamp" instead of reaching the caller.
            null
        }
    }

    private var sessionStartTime: Long = 0

    private fun updateCurrentSessionLabel() {
        // HH:mm is 24-hour local time; while sessionStartTime is still 0 this formats the epoch in
        // the device zone.
        val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(sessionStartTime))
        _currentSessionLabel.value = str(R.string.chat_session_ai_generated, timeStr)
    }

    private fun loadGuideTypes() {
        viewModelScope.launch {
            try {
                val response = guideTypesApi.getGuideTypes()
                if (response.isSuccess) {
                    // A failed response, null data or an empty list leaves the previous actions
                    // and isGuideLoaded untouched; exceptions are only logged.
                    response.data?.let { types ->
                        if (types.isNotEmpty()) {
                            val actions = types.map { item ->
                                GuideAction(
                                    type = item.type,
                                    action = item.mode,
                                    label = item.prompt
                                )
                            }
                            _guideActions.value = actions
                            
                            // Guide loaded successfully, update display state
                            _displayState.update {
                                it.copy(
                                    isGuideLoaded = true
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.e("ChatViewModel", "Failed to load guide types: ${e.message}", e)
            }
        }
    }

    // ────────────────────────────────────────────────────────
    //  Message Favorite
    // ────────────────────────────────────────────────────────
    fun favoriteMessage(content: String) {
        viewModelScope.launch {
            try {
                val response = chatFavoriteApi.addFavorite(ChatFavoriteRequest(content))
                if (response.isSuccess) {
                    // The source type is set before the success flag so an observer reacting to
                    // the flag reads the matching type.
                    _favoriteSuccessSourceType.value = "CONTENT_MARK"
                    _showFavoriteSuccess.value = true
                } else {
                    _favoriteError.value = true
                }
            } catch (e: Exception) {
                LogUtil.e("ChatViewModel", "Failed to favorite message: ${e.message}", e)
                _favoriteError.value = true
            }
        }
    }

    // ────────────────────────────────────────────────────────
    //  Strategy Plan Item Favorite
    // ────────────────────────────────────────────────────────
    /**
     * Toggles the favorite state of a single strategy plan item (one tappable strategy card).
     * A bookmarked item is unfavorited, otherwise the item is favorited.
     * On success, updates that card's bookmarked state in local state so the UI can switch
     * the unsaved/saved state.
     *
     * @param message   The message containing the strategy plan card
     * @param itemIndex Index of the strategy item within the card
     */
    fun favoriteStrategyPlanItem(message: ChatMessage, itemIndex: Int) {
        // No card or an out-of-range index makes this a silent no-op.
        val card = message.strategyPlanCard ?: return
        val allItems = card.resolvedItems()
        val item = allItems.getOrNull(itemIndex) ?: return
        Log.d(
            "StrategyFavorite",
            "favoriteStrategyPlanItem: messageId=${message.id} itemIndex=$itemIndex id=${item.id} isBookmarked=${item.isBookmarked} title=${item.title}"
        )
        // Items with id 0 have no server record to favorite or unfavorite, so nothing is sent.
        if (item.id == 0) {
            Log.d("StrategyFavorite", "favoriteStrategyPlanItem: skip – id=0")
            return
        }
        // The branch follows the bookmark state captured at tap time, not any later update.
        if (item.isBookmarked) {
            viewModelScope.launch {
                try {
                    // The delete endpoint takes a Long id, while the favorite endpoint takes the
                    // Int id directly.
                    val response = userFavoritesApi.deleteDecisionCardFavorite(item.id.toLong())
                    if (response.isSuccess) {
                        updateStrategyCardStateByMessageId(message.id, itemIndex, false)
                        // Broadcasts the change so other holders of the same strategy id,
                        // including this view model's observer, can sync their cards.
                        DecisionCardFavoriteEventBus.emit(item.id, false)
                        showShortToast(str(R.string.favorites_cancel_favorite_success))
                    } else {
                        showShortToast(str(R.string.favorites_unfavorite_failed))
                    }
                } catch (e: Exception) {
                    LogUtil.e("ChatViewModel", "Failed to unfavorite strategy plan item: ${e.message}", e)
                    showShortToast(str(R.string.favorites_unfavorite_failed))
                }
            }
        } else {
            viewModelScope.launch {
                try {
                    val response = chatFavoriteApi.favoriteDecisionCard(item.id)
                    if (response.isSuccess) {
                        ChatTrackingHelper.trackFavoriteDecision(message, item)
                        ChatTrackingHelper.trackDecisionStrategySave(item.content)
                        updateStrategyCardStateByMessageId(message.id, itemIndex, true)
                        // Same ordering as in favoriteMessage: source type first, then the flag.
                        _favoriteSuccessSourceType.value = "DECISION_CARD"
                        _showFavoriteSuccess.value = true
                    } else {
                        _favoriteError.value = true
                    }
                } catch (e: Exception) {
                    LogUtil.e("ChatViewModel", "Failed to favorite strategy plan item: ${e.message}", e)
                    _favoriteError.value = true
                }
            }
        }
    }

    private fun observeDecisionCardFavoriteEvents() {
        viewModelScope.launch {
            // Collects until viewModelScope is cancelled, so cards in every message stay in sync
            // with favorites changed elsewhere.
            DecisionCardFavoriteEventBus.events.collect { event ->
                _messages.update { messages ->
                    messages.map { message ->
                        val card = message.strategyPlanCard ?: return@map message
                        val items = card.resolvedItems()?.toMutableList() ?: return@map message
                        var changed = false
                        for (i in items.indices) {
                            val item = items[i]
                            // Matching is by strategy id across all messages; skipping items
                            // already in the target state turns the echo of this view model's own
                            // emit into a no-op.
                            if (item.id == event.strategyId && item.isBookmarked != event.isBookmarked) {
                                items[i] = item.copy(isBookmarked = event.isBookmarked)
                                changed = true
                            }
                        }
                        // Unchanged messages keep the same instance, so only cards that actually
                        // flipped are recomposed or diffed as changed.
                        if (!changed) {
                            message
                        } else {
                            message.copy(
                                strategyPlanCard = card.copy(
                                    items = items,
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}

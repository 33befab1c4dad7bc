package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonObject
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.InfoConfirmCardData
import com.lorvoro.nook_client.chatbot.model.InfoConfirmItem
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.SuggestionCardItem
import com.lorvoro.nook_client.chatbot.model.SuggestionCardListData
import com.lorvoro.nook_client.chatbot.model.TaskRecommendCardData
import com.lorvoro.nook_client.chatbot.model.TaskRecommendItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    /** 决策卡展示时刻（毫秒），清除决策卡时重置为 null */
    private var decisionCardShownAtMillis: Long? = null

    private val _conversationState = MutableStateFlow(ChatConversationState())
    private val _historySessions = MutableStateFlow<List<ChatSession>>(emptyList())

    private fun clearDecisionCard() {
        _conversationState.update { state ->
            state.copy(
                messages = state.messages.map { msg ->
                    if (msg.decisionCard != null) {
                        msg.copy(decisionCard = null)
                    } else {
                        msg
                    }
                }
            )
        }
        // 同步清理 historySessions 中的决策卡，有变化时持久化
        var historyChanged = false
        // Each session is scanned before copying, so sessions without a decision card keep their
        // instance. The flag records whether any session was rewritten, so the repository write
        // below happens only when something actually changed.
        _historySessions.update { sessions ->
            sessions.map { session ->
                val changed = session.messages.any { it.decisionCard != null }
                if (changed) {
                    historyChanged = true
                    session.copy(messages = session.messages.map {
                        if (it.decisionCard != null) it.copy(decisionCard = null) else it
                    })
                } else {
                    session
                }
            }
        }
        if (historyChanged) {
            ChatHistoryRepository.saveSessions(getApp(), _historySessions.value)
        }
        // 重置计时器
        decisionCardShownAtMillis = null
    }

    /** 仅禁用按钮（标记为已确认），保留卡片展示 */
    private fun clearInfoConfirmButtons() {
        _conversationState.update { state ->
            state.copy(
                messages = state.messages.map { msg ->
                    if (msg.infoConfirmCard?.isConfirmed == false) {
                        msg.copy(
                            infoConfirmCard = msg.infoConfirmCard.copy(isConfirmed = true)
                        )
                    } else {
                        msg
                    }
                }
            )
        }
        // 同步清理 historySessions 中未确认的 infoConfirmCard，有变化时持久化
        var historyChanged = false
        _historySessions.update { sessions ->
            sessions.map { session ->
                val changed = session.messages.any { it.infoConfirmCard?.isConfirmed == false }
                // Same rule as above applied to history, so a reopened session does not show
                // active confirm buttons.
                if (changed) {
                    historyChanged = true
                    session.copy(messages = session.messages.map {
                        if (it.infoConfirmCard?.isConfirmed == false) {
                            it.copy(infoConfirmCard = it.infoConfirmCard.copy(isConfirmed = true))
                        } else it
                    })
                } else session
            }
        }
        if (historyChanged) {
            ChatHistoryRepository.saveSessions(getApp(), _historySessions.value)
        }
    }

    /**
     * 去掉最后一条可见助手消息上的决策卡，并将其未确认的 infoConfirmCard 标记为已确认。
     */
    private fun stripCardsBeforeUserMessage(messages: List<ChatMessage>): List<ChatMessage> {
        if (messages.isEmpty()) return messages
        // Hidden messages are skipped, so the target is the last assistant message the user can
        // see. Earlier assistant messages keep their cards.
        val lastAssistantVisibleIdx = messages.indexOfLast {
            it.visibility && it.role == MessageRole.Assistant
        }
        if (lastAssistantVisibleIdx < 0) return messages
        val lastAssistantVisible = messages[lastAssistantVisibleIdx]
        val hasDecisionCard = lastAssistantVisible.decisionCard != null
        val hasPendingInfoConfirmCard = lastAssistantVisible.infoConfirmCard?.isConfirmed == false

        // Returns the input instance unchanged when neither card needs stripping; a new list is
        // built only when a card is cleared.
        if (!hasDecisionCard && !hasPendingInfoConfirmCard) return messages

        // 清除 decisionCard 和 pending infoConfirmCard，文字消息保留。
        var result = messages.toMutableList()
        var target = result[lastAssistantVisibleIdx]

        if (hasDecisionCard) {
            target = target.copy(decisionCard = null)
        }
        if (hasPendingInfoConfirmCard) {
            target = target.copy(
                infoConfirmCard = target.infoConfirmCard!!.copy(isConfirmed = true)
            )
        }
        result[lastAssistantVisibleIdx] = target
        return result
    }

    /**
     * 检查最后一条用户消息之前的所有消息，
     * 清除已回答的卡片（decisionCard / pending infoConfirmCard）。
     * 对于已确认的卡片，保留卡片展示。
     */
    private fun stripAnsweredCards(messages: List<ChatMessage>): List<ChatMessage> {
        if (messages.isEmpty()) return messages
        val lastUserIdx = messages.indexOfLast { it.role == MessageRole.User }
        if (lastUserIdx < 0) return messages
        var changed = false
        val result = messages.mapIndexed { idx, msg ->
            if (idx >= lastUserIdx) return@mapIndexed msg
            var m = msg
            if (m.decisionCard != null) {
                m = m.copy(decisionCard = null)
                changed = true
            }
            if (m.infoConfirmCard?.isConfirmed == false) {
                m = m.copy(
                    infoConfirmCard = m.infoConfirmCard?.copy(isConfirmed = true)
                )
                changed = true
            }
            m
        }
        // The original list instance is returned when no card was touched, so identity matches the
        // "nothing to strip" case.
        return if (changed) result else messages
    }

    /**
     * 插入决策回执卡片消息。
     */
    private fun handleDecisionReceipt(data: JsonObject?, metadata: JsonObject) {
        // 优先使用 data 中的 text，依次 fallback 到 data.content、metadata.text
        val text = data?.get("text")?.asString
            ?: data?.get("content")?.asString
            ?: metadata.get("text")?.asString
            ?: ""
        // Only the first 100 characters are logged, to keep long replies out of the log.
        LogUtil.d("ChatViewModel", "handleDecisionReceipt: text=${text.take(100)}")

        val msg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantDecisionReceiptCard,
            content = text,
            status = MessageStatus.Sent
        )
        appendCardMessage(msg)
    }

    /**
     * 解析信息确认数据 → 独立的确认卡片消息。
     */
    private fun handleInfoConfirmCard(data: JsonObject?) {
        // Without data no confirm card is appended.
        if (data == null) {
            LogUtil.w("ChatViewModel", "handleInfoConfirmCard: data is null!")
            return
        }
        LogUtil.d("ChatViewModel", "handleInfoConfirmCard: raw data=$data")

        // 标题取 goal，缺省时使用默认标题
        val title = data.get("goal")?.asString
            ?: str(R.string.chat_info_confirm_default_title)
        val items = mutableListOf<InfoConfirmItem>()
        data.getAsJsonArray("items")?.let { itemsArray ->
            for (el in itemsArray) {
                // A malformed element is logged and skipped, and the remaining items are still
                // parsed. A missing items array yields an empty list, and the card is still
                // appended.
                try {
                    val o = el.asJsonObject
                    // An absent label or value becomes an empty string rather than dropping the
                    // item.
                    val label = o.get("label")?.asString ?: ""
                    val value = o.get("value")?.asString ?: ""
                    items.add(InfoConfirmItem(label = label, value = value))
                } catch (e: Exception) {
                    LogUtil.w("ChatViewModel", "Failed to parse InfoConfirmItem: ${e.message}")
                }
            }
        }

        val msg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantInfoConfirmCard,
            status = MessageStatus.Sent,
            infoConfirmCard = InfoConfirmCardData(title = title, items = items)
        )
        appendCardMessage(msg)
    }

    /**
     * 收到建议卡片列表：
     * - 如果已经存在一张 AssistantSuggestionCard：刷新最后一张的 suggestionCardListData；
     * - 如果尚不存在：创建一张新的 AssistantSuggestionCard 追加到消息末尾。
     */
    private fun refreshSuggestionListCard(data: JsonObject?) {
        if (data == null) return
        val itemList = data.getAsJsonArray("card_item_list") ?: return
        val items = mutableListOf<SuggestionCardItem>()
        for (el in itemList) {
            val o = el.asJsonObject
            // Items without content are skipped. If none remain, the message list is left
            // untouched.
            val content = o.get("content")?.asString ?: continue
            val jumpUrl = o.get("jump_url")?.asString
            items.add(SuggestionCardItem(content = content, jumpUrl = jumpUrl))
        }
        if (items.isEmpty()) return

        _conversationState.update { state ->
            val messages = state.messages
            // Only the last suggestion card is refreshed, in its current position. Its item list
            // is replaced, not merged.
            val existingIndex = messages.indexOfLast { it.type == MessageType.AssistantSuggestionCard }
            val newMessages = if (existingIndex >= 0) {
                val updated = messages.toMutableList()
                val old = updated[existingIndex]
                updated[existingIndex] = old.copy(
                    suggestionCardListData = SuggestionCardListData(items = items)
                )
                updated
            } else {
                val newCard = ChatMessage(
                    role = MessageRole.Assistant,
                    type = MessageType.AssistantSuggestionCard,
                    status = MessageStatus.Sent,
                    suggestionCardListData = SuggestionCardListData(items = items)
                )
                // The first suggestion list becomes a new message at the end of the conversation.
                messages + newCard
            }
            state.copy(messages = newMessages)
        }
    }

    /**
     * 收到任务推荐列表：
     * - 如果已存在 AssistantTaskRecommendCard：刷新数据；
     * - 否则：创建新的 AssistantTaskRecommendCard 消息追加到队列末尾。
     */
    private fun refreshTaskRecommendCard(data: JsonObject?) {
        if (data == null) return
        val itemList = data.getAsJsonArray("card_item_list") ?: return
        val items = mutableListOf<TaskRecommendItem>()
        for (el in itemList) {
            val o = el.asJsonObject
            val content = o.get("content")?.asString ?: continue
            // Missing award or button text defaults to an empty string, while jumpUrl stays null
            // when absent.
            val award = o.get("award")?.asString ?: ""
            val btnText = o.get("btn_text")?.asString ?: ""
            val jumpUrl = o.get("jump_url")?.asString
            items.add(TaskRecommendItem(content = content, award = award, btnText = btnText, jumpUrl = jumpUrl))
        }
        if (items.isEmpty()) return

        _conversationState.update { state ->
            val messages = state.messages
            // Only the last task recommend card is refreshed in place, with its items replaced
            // wholesale. Earlier ones are left as they were.
            val existingIndex = messages.indexOfLast { it.type == MessageType.AssistantTaskRecommendCard }
            if (existingIndex >= 0) {
                val updated = messages.toMutableList()
                val old = updated[existingIndex]
                updated[existingIndex] = old.copy(
                    taskRecommendCardData = TaskRecommendCardData(items = items)
                )
                state.copy(messages = updated)
            } else {
                val newCard = ChatMessage(
                    role = MessageRole.Assistant,
                    type = MessageType.AssistantTaskRecommendCard,
                    status = MessageStatus.Sent,
                    taskRecommendCardData = TaskRecommendCardData(items = items)
                )
                state.copy(messages = messages + newCard)
            }
        }
    }

}

package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonObject
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository
import com.lorvoro.nook_client.chatbot.message.QuestionnaireAnswer
import com.lorvoro.nook_client.chatbot.message.QuestionnaireItem
import com.lorvoro.nook_client.chatbot.message.toMessageText
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.DecisionCardData
import com.lorvoro.nook_client.chatbot.model.DecisionOption
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.StrategyPlanCardData
import com.lorvoro.nook_client.chatbot.model.StrategyPlanItem
import com.lorvoro.nook_client.tracking.ChatTrackingHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 聊天页状态管理。
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    // 行动卡片展示时间，供无反馈埋点计算展示时长
    private var decisionCardShownAtMillis: Long? = null

    private val _conversationState = MutableStateFlow(ChatConversationState())
    private val _historySessions = MutableStateFlow<List<ChatSession>>(emptyList())

    private val _requestComposerFocus = MutableStateFlow(0L)
    val requestComposerFocus: StateFlow<Long> = _requestComposerFocus.asStateFlow()

    // ── Multi-choice（每日问卷卡片） ──────────────────────────────────────────
    // multi_choice_card 事件可能早于 assistant 文本事件到达。
    // 同一时刻只允许 1 个 sheet 显示，多余的丢弃；未能挂载时单独维护一份 pending 缓存，
    // 等 assistant 文本到达后再附着到消息上。
    private val _multiChoiceQuestions = MutableStateFlow<List<QuestionnaireItem>?>(null)
    private var pendingMultiChoiceCard: List<QuestionnaireItem>? = null

    /** multi_choice_card 收到后调用：落地 sheet 状态 / 缓存等待挂载。 */
    private fun handleMultiChoiceCard(data: JsonObject?) {
        if (data == null) {
            LogUtil.w("ChatViewModel", "handleMultiChoiceCard: data is null!")
            return
        }
        LogUtil.d("ChatViewModel", "handleMultiChoiceCard: raw data=$data")

        // Questions with no non-blank string options are skipped, and a blank or missing title
        // gets the default text. A null or empty array leaves nothing to show.
        val questions = data.getAsJsonArray("questions")?.mapNotNull { element ->
            try {
                val obj = element.asJsonObject
                val title = obj.get("title")?.asString?.takeIf { it.isNotBlank() } ?: "请选择你的状态"
                val isMultiSelect = obj.get("isMultiSelect")?.asBoolean ?: false
                val options = obj.getAsJsonArray("options")
                    ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive && e.asJsonPrimitive.isString }?.asString?.takeIf { s -> s.isNotBlank() } }
                    ?: emptyList()
                if (options.isEmpty()) return@mapNotNull null
                QuestionnaireItem(title = title, isMultiSelect = isMultiSelect, options = options)
            } catch (e: Exception) {
                LogUtil.w("ChatViewModel", "Failed to parse QuestionnaireItem: ${e.message}")
                null
            }
        } ?: emptyList()

        if (questions.isEmpty()) {
            LogUtil.w("ChatViewModel", "handleMultiChoiceCard: questions empty after parse, skip")
            return
        }

        // 同一时刻最多 1 个 sheet，已有显示中的则丢弃新卡片
        if (_multiChoiceQuestions.value != null) {
            LogUtil.w("ChatViewModel", "handleMultiChoiceCard: another sheet still showing, drop new card")
            return
        }

        // When no assistant message exists yet, the questions wait in pendingMultiChoiceCard until
        // attachPendingMultiChoiceToTextIfAny runs.
        val attached = attachMultiChoiceToLatestAssistantText(questions)
        if (!attached) {
            pendingMultiChoiceCard = questions
            LogUtil.d("ChatViewModel", "handleMultiChoiceCard: no assistantText yet, stash as pending")
        }
        // The sheet opens even when no message could host the questions. Because it is set after
        // the busy check, later cards are dropped until it is dismissed or completed.
        _multiChoiceQuestions.value = questions
    }

    /**
     * 把 questions 挂到最近一条非历史的 AssistantText / AssistantTyping 消息上，
     * 并标记为可见。返回是否挂载成功。
     */
    private fun attachMultiChoiceToLatestAssistantText(questions: List<QuestionnaireItem>): Boolean {
        var attached = false
        _conversationState.update { state ->
            val updated = state.messages.toMutableList()
            // Searches from the newest message back and skips history messages. AssistantTyping
            // counts, so a card can attach while the reply is still streaming.
            val targetIndex = updated.indices.reversed().firstOrNull { i ->
                val msg = updated[i]
                msg.role == MessageRole.Assistant && !msg.isHistory &&
                    (msg.type == MessageType.AssistantText || msg.type == MessageType.AssistantTyping)
            } ?: -1
            if (targetIndex >= 0) {
                updated[targetIndex] = updated[targetIndex].copy(
                    questionnaire = questions,
                    questionsVisible = true
                )
                attached = true
            }
            state.copy(messages = updated)
        }
        return attached
    }

    /** 兜底：assistantText 到达后若仍有未挂载的 pending，再挂一次。 */
    fun attachPendingMultiChoiceToTextIfAny() {
        // The pending card is cleared only on a successful attach. Otherwise it stays for the next
        // call.
        val pending = pendingMultiChoiceCard ?: return
        if (attachMultiChoiceToLatestAssistantText(pending)) {
            pendingMultiChoiceCard = null
            LogUtil.d("ChatViewModel", "attachPendingMultiChoiceToTextIfAny: pending attached")
        }
    }

    fun onMultiChoiceDismissed() {
        _multiChoiceQuestions.value = null
    }

    /**
     * 请求打开问卷 sheet：仅当问卷非空且没有 sheet 在显示时才打开。
     */
    fun onMultiChoiceShowRequested(questions: List<QuestionnaireItem>) {
        if (questions.isEmpty()) return
        if (_multiChoiceQuestions.value != null) return
        _multiChoiceQuestions.value = questions
    }

    /**
     * 问卷提交 → 关闭 sheet，拼接用户消息并发送。
     */
    fun onMultiChoiceCompleted(answers: List<QuestionnaireAnswer>) {
        // The sheet closes first, so blank answers still close it without sending.
        _multiChoiceQuestions.value = null
        val userMsg = toMessageText(answers)
        if (userMsg.isBlank()) return
        // 走原有发送流程：先把文本塞到输入框，再触发 send
        _conversationState.update { it.copy(composerText = userMsg) }
        // The text goes into the composer before the send, following the normal send path.
        onSendMessage()
    }

    /**
     * 用户点击行内锚点：上报锚点点击埋点，再把锚点文本作为用户消息发送。
     */
    fun onSolutionActionTap(text: String) {
        // Blank anchors are ignored without tracking.
        if (text.isBlank()) return
        ChatTrackingHelper.trackActionAnchorClick(text)
        _conversationState.update { it.copy(composerText = text) }
        onSendMessage()
    }

    // ── Strategy Plan（试水卡片） ────────────────────────────────────────────────

    private fun handleStrategyPlanCard(data: JsonObject?) {
        if (data == null) {
            LogUtil.w("ChatViewModel", "handleStrategyPlanCard: data is null!")
            return
        }
        LogUtil.d("ChatViewModel", "handleStrategyPlanCard: raw data=$data")

        val decisions = data.getAsJsonArray("decisions")?.mapNotNull { element ->
            try {
                val obj = element.asJsonObject
                // Items without a non-blank plan are skipped. A missing id becomes 0, so several
                // items can share id 0.
                val plan = obj.get("plan")?.asString?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val content = obj.get("content")?.asString ?: ""
                val id = obj.get("id")?.asInt ?: 0
                val isFavorite = obj.get("isFavorite")?.asBoolean ?: false
                StrategyPlanItem(id = id, plan = plan, content = content, isFavorite = isFavorite)
            } catch (e: Exception) {
                LogUtil.w("ChatViewModel", "Failed to parse StrategyPlanItem: ${e.message}")
                null
            }
        } ?: emptyList()

        // The card is appended even when no decision parsed.
        val question = data.get("question")?.asString ?: ""

        val cardData = StrategyPlanCardData(
            question = question,
            items = decisions
        )

        appendCardMessage(
            ChatMessage(
                role = MessageRole.Assistant,
                type = MessageType.AssistantStrategyPlanCard,
                status = MessageStatus.Sent,
                strategyPlanCard = cardData
            )
        )
    }

    // ── Decision Card（行动卡片） ────────────────────────────────────────────

    /**
     * 从 data.items 解析选项列表，在末尾追加「其他（自行填写）」选项，
     * 然后将卡片挂到最近一条可见的 AssistantText 消息上。
     */
    private fun handleDecisionCard(data: JsonObject?, isMultiple: Boolean = false) {
        if (data == null) {
            LogUtil.w("ChatViewModel", "handleDecisionCard: data is null!")
            return
        }
        LogUtil.d("ChatViewModel", "handleDecisionCard: raw data=$data")

        // Missing label or content becomes an empty string, so such items are still kept.
        val rawItems = data.getAsJsonArray("items")?.mapNotNull { element ->
            try {
                val obj = element.asJsonObject
                DecisionOption(
                    label   = obj.get("label")?.asString ?: "",
                    content = obj.get("content")?.asString  ?: ""
                )
            } catch (e: Exception) {
                LogUtil.w("ChatViewModel", "Failed to parse DecisionOption: ${e.message}")
                null
            }
        } ?: emptyList()

        // 末尾始终追加「其他」选项
        val options = rawItems + DecisionOption(
            label   = "其他（自行填写）",
            content = ""
        )

        // The appended other-option is always last, at index rawItems.size. For example, 2 items
        // give 3 options, and index 2 is the other-option.
        val cardData   = DecisionCardData(options = options, isMultipleChoice = isMultiple)

        // 将 decisionCard 挂载到最近一条可见的 AssistantText 消息上
        _conversationState.update { state ->
            val targetIndex = state.messages.indexOfLast { msg ->
                msg.type == MessageType.AssistantText && msg.visibility
            }
            // With no visible AssistantText the card is dropped, but decisionCardShownAtMillis is
            // still set below.
            if (targetIndex < 0) return@update state
            // Only the newest matching message gets the card. Cards already on older messages are
            // left in place.
            val updated = state.messages.mapIndexed { index, msg ->
                if (index == targetIndex) {
                    msg.copy(decisionCard = cardData)
                } else {
                    msg
                }
            }
            state.copy(messages = updated)
        }

        // 记录卡片展示时间，供无反馈埋点使用
        decisionCardShownAtMillis = System.currentTimeMillis()
    }

    /** 行动卡片被接受：用预设内容直接发消息，清除卡片。*/
    fun onDecisionCardSend(message: ChatMessage, optionIndex: Int) {
        val card   = message.decisionCard ?: return
        // An out-of-range index returns before any tracking or clearing.
        val option = card.options.getOrNull(optionIndex) ?: return
        ChatTrackingHelper.trackAdoptPlan(message, option)
        // A blank content falls back to the label, so picking the other-option sends its label
        // text.
        val text   = option.content.ifBlank { option.label }
        clearDecisionCardFromMessage(message.id)
        // Cleared so a later dismiss does not report a duration for this card.
        decisionCardShownAtMillis = null
        // 直接走标准发送流程
        onComposerTextChanged(text)
        onSendMessage()
    }

    /** 行动卡片多选模式：收起卡片，将多个选中内容合并后发送。*/
    fun onDecisionCardMultiSend(message: ChatMessage, selectedIndices: List<Int>) {
        val card = message.decisionCard ?: return
        // Indices are sorted, so the text follows option order, not tap order. Out-of-range
        // indices are dropped and duplicates are kept.
        val texts = selectedIndices.sorted()
            .mapNotNull { idx -> card.options.getOrNull(idx) }
            .map { it.content.ifBlank { it.label } }
        if (texts.isEmpty()) return

        // For example, options A, B, C with selection [2, 0] send "A+C".
        val merged = texts.joinToString("+")

        clearDecisionCardFromMessage(message.id)
        decisionCardShownAtMillis = null

        onComposerTextChanged(merged)
        onSendMessage()
    }

    // ── 输入框聚焦 ─────────────────────────────────────────────────────────────

    /** 请求聚焦输入框并弹出键盘。*/
    fun requestComposerFocusAndKeyboard() {
        // A timestamp is used so each request is a new value for collectors. StateFlow drops equal
        // values, so two calls in the same millisecond emit once.
        _requestComposerFocus.value = System.currentTimeMillis()
    }
    // ── Decision Card 外部操作 ───────────────────────────────────────────────

    /**
     * 行动卡片请求输入：聚焦输入框并弹出键盘。
     */
    fun onDecisionCardRequestKeyboard(message: ChatMessage) {
        requestComposerFocusAndKeyboard()
    }

    /**
     * 行动卡片关闭：上报无反馈埋点（含展示时长），并收起卡片。
     */
    fun onDecisionCardDismiss(message: ChatMessage) {
        // 计算展示时长
        val shownAt = decisionCardShownAtMillis
        // Negative spans from a clock change are clamped to 0, then milliseconds become seconds.
        // For example, 2500 ms gives 2.5.
        val durationSeconds = shownAt?.let { (System.currentTimeMillis() - it).coerceAtLeast(0L) / 1000.0 }
        // With no recorded show time, nothing is tracked, but the card is still cleared.
        if (durationSeconds != null) {
            ChatTrackingHelper.trackNoFeedback(message, durationSeconds)
        }
        clearDecisionCardFromMessage(message.id)
        decisionCardShownAtMillis = null
    }

    /**
     * 从当前会话及历史会话中移除指定消息上的 decisionCard。
     */
    private fun clearDecisionCardFromMessage(messageId: String) {
        _conversationState.update { state ->
            val updated = state.messages.map { msg ->
                if (msg.id == messageId && msg.decisionCard != null) {
                    msg.copy(decisionCard = null)
                } else msg
            }
            state.copy(messages = updated)
        }
        // 同步更新历史会话中的副本，避免恢复后 card 重现
        var found = false
        // History sessions keep their own copies of messages and need the same change. Storage is
        // written only when a history copy actually changed.
        _historySessions.update { sessions ->
            sessions.map { session ->
                val hasTarget = session.messages.any { it.id == messageId && it.decisionCard != null }
                if (!hasTarget) return@map session
                found = true
                val updatedMsgs = session.messages.map { msg ->
                    if (msg.id == messageId && msg.decisionCard != null) {
                        msg.copy(decisionCard = null)
                    } else msg
                }
                session.copy(messages = updatedMsgs)
            }
        }
        if (found) {
            ChatHistoryRepository.saveSessions(app, _historySessions.value)
        }
    }

}

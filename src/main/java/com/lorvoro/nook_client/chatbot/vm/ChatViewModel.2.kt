package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.agentsocket.models.ConnectionPhase
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ContentPart
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatPageDisplayState
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.chatbot.model.HistoryViewState
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.SuggestionCard
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ChatViewModel"
    }

    // ── Page display state ─────────────────────────────────────

    private val _displayState = MutableStateFlow(ChatPageDisplayState())
    private val _conversationState = MutableStateFlow(ChatConversationState())
    private val _guideActions = MutableStateFlow<List<GuideAction>>(emptyList())

    val openingDecisionReceipt: StateFlow<ChatMessage?> = MutableStateFlow<ChatMessage?>(null)

    // ── History ────────────────────────────────────────────────

    private var historyNextCursor = 0
    private var isAutoFetchHistory = false
    private var suppressNextAutoFetchHistory: Boolean = false

    /** 已发送用户消息 ID */
    private var currentUserMessageId: String? = null

    private var isGenerationStopped = false
    private var isStreamFinalized = false
    private var finalizedAssistantId: String? = null

    // ── Scene / Opening ────────────────────────────────────────

    private var sceneType: String? = null
    private var currentContextId: String? = null
    private var hasClearedContextOnce = false

    private val _historySessions = MutableStateFlow<List<ChatSession>>(emptyList())
    private val _historyViewState = MutableStateFlow(HistoryViewState.Hidden)
    private val _openingSuggestions = MutableStateFlow<List<SuggestionCard>>(emptyList())
    private val _suggestions = MutableStateFlow<List<SuggestionCard>>(emptyList())

    /** 是否在首次进入时展示开场白（灵动岛：24h 策略；正常入口：每次进入） */
    private var shouldShowOpeningOnEnter = false

    // ── New phase flow ─────────────────────────────────────────

    private var pendingSendAction: (() -> Unit)? = null

    // ══════════════════════════════════════════════════════════════
    //  Scene type
    // ══════════════════════════════════════════════════════════════

    /**
     * 设置场景类型；灵动岛场景下初始化开场白与历史
     * @param scene 场景类型
     */
    fun setSceneType(scene: String?) {
        LogUtil.d(TAG, "setSceneType: scene=$scene")
        sceneType = scene
        // Only the floating capsule scene initialises opening and history here.
        if (isFloatingCapsuleScene()) {
            initOpeningAndHistoryOnEnter()
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  Onboarding prefill
    // ══════════════════════════════════════════════════════════════

    private var pendingOnboardingMessage: String? = null
    private var onboardingFlushJob: Job? = null
    private var lastPlanType: String? = null

    /**
     * 设置首建计划问答预填文案
     *
     * 将 Q1 + Q2 的回答拼成一句话，WebSocket 连接后作为用户消息发送。
     */
    fun setOnboardingAnswers(q1: String?, q2: String?) {
        val answer1 = q1?.trim().orEmpty()
        val answer2 = q2?.trim().orEmpty()

        LogUtil.i(TAG, "setOnboardingAnswers: q1=\"${answer1.take(30)}\", q2=\"${answer2.take(30)}\"")

        // Blank or null answers are trimmed to empty. Only the non-empty ones are put into the
        // sentence, and if both are empty nothing is queued.
        val msg = when {
            answer1.isNotEmpty() && answer2.isNotEmpty() ->
                "我目前人生阶段是${answer1}，最挂心的是$answer2"
            answer2.isNotEmpty() ->
                "我最挂心的是$answer2"
            answer1.isNotEmpty() ->
                "我目前人生阶段是${answer1}"
            else -> {
                LogUtil.w(TAG, "setOnboardingAnswers: both blank, skip onscreen send")
                return
            }
        }

        pendingOnboardingMessage = msg

        // When the socket is already connected, the message is sent right away instead of waiting
        // for a state change.
        if (wsClient.isConnected()) {
            flushPendingOnboardingMessage()
        } else {
            observeConnectedForOnboarding()
        }
    }

    /**
     * WebSocket 未连接时，监听连接就绪后自动发送预填消息
     */
    private fun observeConnectedForOnboarding() {
        // Only one connection watcher runs at a time. A repeat call just replaces the pending
        // text, which the running watcher will pick up.
        if (onboardingFlushJob?.isActive == true) return

        LogUtil.i(TAG, "observeConnectedForOnboarding: WS not connected, defer onboarding send")
        onboardingFlushJob = wsClient.connectionState
            .onEach { state ->
                if (state.phase == ConnectionPhase.Connected && pendingOnboardingMessage != null) {
                    flushPendingOnboardingMessage()
                }
            }
            .catch { e ->
                LogUtil.e(TAG, "observeConnectedForOnboarding error: ${e.message}")
            }
            .launchIn(viewModelScope)
    }

    /**
     * 将挂起的 onboarding 消息作为"用户首条消息"发出
     *
     * 与用户手动发消息走相同路径（onComposerTextChanged + onSendMessage）。
     */
    private fun flushPendingOnboardingMessage() {
        // The pending message is cleared and the watcher cancelled before sending. A later
        // Connected emission then finds nothing pending, so the message is sent at most once. The
        // rest of this function runs to completion, since none of its calls suspend.
        val message = pendingOnboardingMessage ?: return
        pendingOnboardingMessage = null
        onboardingFlushJob?.cancel()
        onboardingFlushJob = null

        LogUtil.i(TAG, "flushPendingOnboardingMessage: msg=\"${message.take(50)}\"")

        // 尚无 context 时跳过下一次自动拉取历史
        if (currentContextId == null) {
            // With no context yet, the history fetch triggered by the upcoming context would run
            // for a conversation this message is about to start, so it is skipped once.
            suppressNextAutoFetchHistory = true
        }

        lastPlanType = "manual"

        onComposerTextChanged(message)
        onSendMessage()
    }

    // ══════════════════════════════════════════════════════════════
    //  Opening suggestions
    // ══════════════════════════════════════════════════════════════

    /** 建议卡片首次展示的时间戳 */
    private var suggestionShownAtMillis: Long? = null

    // ══════════════════════════════════════════════════════════════
    //  Next phase
    // ══════════════════════════════════════════════════════════════

    fun startNextPhase(planId: String) {
        LogUtil.i(TAG, "┌── startNextPhase: planId=$planId")

        val promptText = str(R.string.chat_open_next_phase)

        val userMsgId = nextMessageId()
        currentUserMessageId = userMsgId
        // These per-turn flags are reset so that the state of a previous stream does not carry
        // over into this one.
        isGenerationStopped = false
        isStreamFinalized = false
        finalizedAssistantId = null

        val userMessage = ChatMessage(
            id = userMsgId,
            role = MessageRole.User,
            type = MessageType.UserText,
            text = promptText,
            status = MessageStatus.Sending,
        )
        _conversationState.update { state ->
            state.copy(
                messages = stripCardsBeforeUserMessage(state.messages) + userMessage,
                composerState = ComposerState.Sending,
                composerText = "",
            )
        }

        val contentParts = listOf(ContentPart(type = "text", text = promptText))
        val meta = JsonObject().apply {
            addProperty("planId", planId)
        }

        // The closure reads currentContextId when it runs, not when it is built. A deferred send
        // therefore uses the contextId that arrives later. For example, "a-42-b" gives userId
        // "42".
        val sendAction: () -> Unit = {
            // userId 取 contextId 以 "-" 分隔的第二段，取不到时为空串
            val contextId = currentContextId
            val userId = contextId?.split("-")?.getOrNull(1).orEmpty()
            LogUtil.i(TAG, "│  startNextPhase: wsClient.sendMessage(msgId=$userMsgId, userId=$userId, planId=$planId)")
            wsClient.sendMessage(
                userMsgId,
                contentParts,
                userId = userId,
                requestedPlanType = null,
                meta = meta,
            )
        }

        if (currentContextId != null) {
            sendAction()
        } else {
            LogUtil.i(TAG, "│  startNextPhase: contextId is null, pending until ready")
            // Only one deferred send is kept. A second call before a context arrives replaces the
            // earlier action.
            pendingSendAction = sendAction
            wsClient.requestContextId(UserSessionManager.getUserId(app))
        }

        val assistantMsg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantTyping,
            status = MessageStatus.Sending,
        )
        // The typing bubble is added whether the send went out now or was deferred. progressId
        // points at it so streamed content can replace it.
        _conversationState.update { state ->
            state.copy(
                messages = state.messages + assistantMsg,
                progressId = assistantMsg.id,
                composerState = ComposerState.Generating,
            )
        }

        LogUtil.i(TAG, "└── startNextPhase: user msg + typing bubble added")
    }

    private fun enterChatPage() {
        viewModelScope.launch {
            LogUtil.i(TAG, "┌── enterChatPage: attach + requestContextId")
            wsClient.attach("chatbot")
            val userId = UserSessionManager.getUserId(app)

            // wsClient 可能已持有 contextId，优先复用
            val cachedContextId = wsClient.getContextId()
            // The cached ID is adopted only when this ViewModel has none. The cursor is reset to 0
            // so history is fetched from the start.
            if (cachedContextId != null && currentContextId == null) {
                LogUtil.i(TAG, "│  enterChatPage: reusing existing contextId=$cachedContextId from wsClient")
                currentContextId = cachedContextId
                historyNextCursor = 0
                isAutoFetchHistory = true
                fetchServerHistory()
            }

            LogUtil.i(TAG, "└── enterChatPage: userId=${userId}, wsConnected=${wsClient.isConnected()}, contextId=${currentContextId}")

            // 如果仍无 contextId，新请求
            if (currentContextId == null) {
                // A fresh context is requested only when neither this ViewModel nor wsClient
                // already had one.
                wsClient.requestContextId(userId)
            }
        }
    }

    /**
     * 进入聊天页时决定展示状态：
     *
     *  - **灵动岛**：首次进入或距上次超过 24 小时展示开场白，24 小时内再次进入且有历史时展示历史记录
     *  - **正常入口**：每次进入都展示开场白
     */
    private fun initOpeningAndHistoryOnEnter() {
        val hasHistory = _historySessions.value.isNotEmpty()
        if (isFloatingCapsuleScene()) {
            initFloatingOpeningAndHistory(hasHistory)
        } else {
            initNormalOpeningAndHistory(hasHistory)
        }
        updateDisplayState()
    }

    private fun initNormalOpeningAndHistory(hasHistory: Boolean) {
        // 正常入口：每次进入都显示开场白
        _historyViewState.value = HistoryViewState.Hidden
        shouldShowOpeningOnEnter = true
        loadOpeningCard()
    }

    private fun initFloatingOpeningAndHistory(hasHistory: Boolean) {
        val userId = UserSessionManager.getUserId(app)
        // The store is keyed by user ID, so each account on the device keeps its own last-entry
        // time.
        val mmkv = MMKV.mmkvWithID("chatbot_opening_$userId", MMKV.SINGLE_PROCESS_MODE)
        val lastTime = mmkv.decodeLong("last_enter_time", 0L)
        val now = System.currentTimeMillis()

        // 24 * 60 * 60 * 1000 = 86,400,000 ms. A stored value of 0 means no entry has been
        // recorded for this user yet. A gap of exactly 24h does not count as expired, because the
        // check is strictly greater.
        if (lastTime == 0L || now - lastTime > 24 * 60 * 60 * 1000L) {
            // 首次进入或距上次超过 24h：展示开场白
            shouldShowOpeningOnEnter = true
            // The timestamp is written only when the opening is shown for the expired window.
            // Re-entries within 24h do not push the window forward.
            mmkv.encode("last_enter_time", now)
            loadOpeningCard()
        } else if (hasHistory) {
            // 24h 内再次进入：展示历史
            _historyViewState.value = HistoryViewState.Visible
            shouldShowOpeningOnEnter = false
        } else {
            // 无历史，显示开场白
            shouldShowOpeningOnEnter = true
            loadOpeningCard()
        }
    }

    private fun updateDisplayState() {
        val historyState = _historyViewState.value
        val messages = _conversationState.value.messages
        // Messages whose visibility is false do not count as content, so they do not hide the
        // opening.
        val hasMessages = messages.any { it.visibility }

        // 历史列表可见或已有可见消息时不显示开场白；
        // 否则在灵动岛场景、清空过上下文或需在进入时展示开场白时显示
        val showOpening = historyState != HistoryViewState.Visible
            && !hasMessages
            && (isFloatingCapsuleScene() || (hasClearedContextOnce || shouldShowOpeningOnEnter))
        val hasOpeningCards = _openingSuggestions.value.isNotEmpty()
        val showIntro = showOpening
        // The intro follows showOpening directly, while suggestions also need at least one opening
        // card.
        val showSuggestion = showOpening && hasOpeningCards

        LogUtil.d(TAG, "updateDisplayState: historyState=$historyState, isFloating=${isFloatingCapsuleScene()}, hasClearedOnce=$hasClearedContextOnce, shouldShowOpening=$shouldShowOpeningOnEnter → showOpening=$showOpening, hasOpeningCards=$hasOpeningCards, showIntro=$showIntro, showSuggestion=$showSuggestion")

        _displayState.update { state ->
            state.copy(
                showIntro = showIntro,
                showSuggestion = showSuggestion,
                showGuide = _guideActions.value.isNotEmpty(),
            )
        }
        // This runs whenever opening cards exist, even if the opening itself is hidden.
        // _suggestions is overwritten with the opening cards each time.
        if (hasOpeningCards) {
            // 首次展示开场白卡片时记录时间一次，后续不再更新。
            if (_suggestions.value.isEmpty()) {
                suggestionShownAtMillis = System.currentTimeMillis()
            }
            _suggestions.value = _openingSuggestions.value
        }
    }

}

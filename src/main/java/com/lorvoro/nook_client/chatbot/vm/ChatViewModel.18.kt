package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.HistoryViewState
import com.lorvoro.nook_client.chatbot.model.MessageType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ChatViewModel"
        private const val HISTORY_AUTO_HIDE_DELAY_MS = 3000L
    }

    // ========== 状态流 ==========

    /** 当前会话状态 */
    private val _conversationState = MutableStateFlow(ChatConversationState())

    /** 历史会话列表 */
    private val _historySessions = MutableStateFlow<List<ChatSession>>(emptyList())

    /** 历史区域展示/收起状态 */
    private val _historyViewState = MutableStateFlow(HistoryViewState.Hidden)

    /** 历史列表是否正在从服务端加载 */
    private val _isRefreshingHistory = MutableStateFlow(false)

    /** 开场入口卡片 */
    private val _openingReviewCard = MutableStateFlow<ChatMessage?>(null)

    /** 开场决策收据 */
    private val _openingDecisionReceipt = MutableStateFlow<ChatMessage?>(null)

    /**
     * Every message is marked seen and every session read, then the whole list is written to
     * storage.
     */
    private fun markAllHistorySessionsAsRead() {
        _historySessions.update { sessions ->
            sessions.map { session ->
                session.copy(
                    messages = session.messages.map { msg ->
                        if (!msg.isSeen) msg.copy(isSeen = true) else msg
                    },
                    isRead = true
                )
            }
        }
        ChatHistoryRepository.saveSessions(getApp(), _historySessions.value)
    }

    // ========== 内部工具 ==========

    private fun archiveCurrentSession() {
        saveCurrentSession()
        // The in-memory list is rebuilt from what the repository loads after saving, with
        // non-latest cards stripped.
        _historySessions.value = stripNonLatestCards(ChatHistoryRepository.loadSessions(getApp()))
    }

    // ========== 服务端历史拉取 ==========

    /** 当前会话上下文 ID */
    private var currentContextId: String? = null

    /** 分页游标，首次拉取为 0 */
    private var historyNextCursor: Int = 0

    /** 后台补拉标志 */
    private var isAutoFetchHistory = false

    /** 续连拉取标志，handleHistoryList 据此区分普通补拉与续连补拉 */
    private var isResumeFetch = false

    /** 为 true 时下一次拉取不显示刷新状态 */
    private var suppressNextRefreshAnimation = false

    /** 恢复了生成中的会话 */
    private var restoredGeneratingSession = false

    /** 进入时是否显示欢迎区域 */
    private var shouldShowOpeningOnEnter = false

    /** 历史提示自动收起任务 */
    private var promptTimeoutJob: Job? = null

    /** 从服务端拉取历史列表，单次请求 15 秒超时 */
    private fun fetchServerHistory() {
        // The cursor is reset even when the fetch is skipped below, so the next request always
        // starts from the first page.
        historyNextCursor = 0
        // The suppression applies to one fetch only and is consumed here even if contextId turns
        // out to be missing.
        if (suppressNextRefreshAnimation) {
            suppressNextRefreshAnimation = false
        } else {
            _isRefreshingHistory.value = true
        }

        val contextId = currentContextId
        // The refreshing flag may have been set just above, so it has to be cleared on this early
        // exit.
        if (contextId.isNullOrEmpty()) {
            LogUtil.w(TAG, "fetchServerHistory: contextId is null, skip")
            _isRefreshingHistory.value = false
            return
        }

        viewModelScope.launch {
            try {
                // On timeout this throws, and the catch below clears the refreshing and auto-fetch
                // flags the same way an HTTP failure does.
                val response = withTimeout(15_000L) {
                    fetchServerHistoryResponse(contextId)
                }
                val data = response.data
                if (response.isSuccess && data != null) {
                    LogUtil.i(TAG, "fetchServerHistory: HTTP success, data=${data.toString().take(500)}")
                    handleHistoryList(data)
                } else {
                    LogUtil.w(TAG, "fetchServerHistory: HTTP failed, code=${response.code}, msg=${response.message}")
                    _isRefreshingHistory.value = false
                    isAutoFetchHistory = false
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "fetchServerHistory: HTTP error (${e::class.simpleName})", e)
                _isRefreshingHistory.value = false
                isAutoFetchHistory = false
            }
        }
    }

    /** 用户手动下拉刷新历史 */
    fun refreshHistory() {
        when (_historyViewState.value) {
            HistoryViewState.Hidden -> {
                if (_historySessions.value.isNotEmpty()) {
                    // 有历史 → 显示历史提示，超时后仍为提示状态则自动收起
                    _historyViewState.value = HistoryViewState.Prompt
                    updateDisplayState()
                    // Only one auto-hide timer runs at a time. The timer re-checks the state, so a
                    // move to Visible in the meantime is not undone.
                    promptTimeoutJob?.cancel()
                    promptTimeoutJob = viewModelScope.launch {
                        delay(HISTORY_AUTO_HIDE_DELAY_MS)
                        if (_historyViewState.value == HistoryViewState.Prompt) {
                            _historyViewState.value = HistoryViewState.Hidden
                            updateDisplayState()
                        }
                    }
                }
                // 无历史 → 不响应下拉，不播放任何动画
            }
            // A second pull while the prompt shows opens the full history and marks every session
            // read, which also persists it.
            HistoryViewState.Prompt -> {
                promptTimeoutJob?.cancel()
                resetThinkingCardExpandState()
                shouldShowOpeningOnEnter = false
                _historyViewState.value = HistoryViewState.Visible
                markAllHistorySessionsAsRead()
                updateDisplayState()
            }
            HistoryViewState.Visible -> {
                // Visible 状态下不再自动收起
            }
        }
    }

    /** 处理 HTTP 历史拉取结果 */
    private fun handleHistoryList(data: JsonObject) {
        LogUtil.d(TAG, "HistoryList received: ${data.toString().take(1000)}")

        // 无论结果如何，取消刷新状态
        _isRefreshingHistory.value = false

        // 记录触发标志后立即重置，避免残留影响下一次拉取
        val wasAutoFetch = isAutoFetchHistory
        // Both flags are read before any return below, so an early exit cannot leave them set for
        // the next fetch.
        val wasResumeFetch = isResumeFetch
        isAutoFetchHistory = false
        isResumeFetch = false

        // 用户已下拉展开历史时，忽略后台补拉的结果
        if (wasAutoFetch && !wasResumeFetch && _historyViewState.value != HistoryViewState.Hidden) {
            LogUtil.i(TAG, "handleHistoryList: user already pulled, skip auto-fetch result")
            return
        }

        try {
            val newSessions = parseHistoryListData(data)
            val serverMessageBubbles = newSessions.flatMap { it.messages }
            val localSessions = _historySessions.value

            LogUtil.i(
                TAG,
                "handleHistoryList: parsed ${newSessions.size} sessions, totalMsgs=${serverMessageBubbles.size}, " +
                    "localHistory=${localSessions.size}, isAutoFetch=$wasAutoFetch, isResume=$wasResumeFetch"
            )

            // An empty server result shows the welcome area on a normal fetch. A resume fetch
            // leaves the UI untouched.
            if (serverMessageBubbles.isEmpty()) {
                // 续连拉取返回空列表时不改变 UI
                if (!wasResumeFetch) {
                    LogUtil.i(TAG, "handleHistoryList: empty history → show welcome area")
                    shouldShowOpeningOnEnter = true
                    _historyViewState.value = HistoryViewState.Hidden
                    updateDisplayState()
                }
                return
            }

            if (wasAutoFetch) {
                // 拉取到服务端有效数据（非空）且非续连时，移除开场入口卡片和决策收据
                if (!wasResumeFetch) {
                    _openingReviewCard.value = null
                    _openingDecisionReceipt.value = null
                }
                handleAutoFetchResult(newSessions, localSessions, isResume = wasResumeFetch)
                return
            }

        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to parse HistoryList", e)
        }
    }

    /** 后台补拉结果处理 */
    private fun handleAutoFetchResult(
        serverSessions: List<ChatSession>,
        localSessions: List<ChatSession>,
        isResume: Boolean = false,
    ) {
        val hasUserMessages = _conversationState.value.messages.any { it.visibility }

        // 续连或恢复了生成中的会话，且当前有可见消息：走 resume fetch 拼接逻辑
        if ((isResume || restoredGeneratingSession) && hasUserMessages) {
            // 清除标志，避免影响后续正常补拉
            restoredGeneratingSession = false
            handleResumeFetchWithMessages(serverSessions)
            return
        }

        // 重新匹配本地消息与服务器消息位置
        if (localSessions.isEmpty()) {
            // 无本地历史 → 将全部服务器历史作为可见消息展示
            LogUtil.i(TAG, "handleAutoFetchResult: no local history → show all server history as visible")
            // With no local history, all server sessions become the visible history. This branch
            // does not write to storage.
            _historySessions.value = postProcessSessions(serverSessions)
            shouldShowOpeningOnEnter = false
            _historyViewState.value = HistoryViewState.Visible
            updateDisplayState()
            return
        }
        // 找到本地和服务器最后一条消息的位置
        val localMessages = localSessions
            .sortedBy { it.timestamp }
            .flatMap { it.messages }
        val serverMessages = serverSessions
            .sortedBy { it.timestamp }
            .flatMap { it.messages }
        val localLast6 = localMessages.takeLast(6).map { "${it.id.take(8)}(${it.role.name}/${it.type.name})" }
        val serverLast6 = serverMessages.takeLast(6).map { "${it.id.take(8)}(${it.role.name}/${it.type.name})" }
        LogUtil.i(TAG, "handleAutoFetchResult: localTotal=${localMessages.size}, thinkingCards=${localMessages.count { it.type == MessageType.AssistantThinkingCard }}, localLatest6=$localLast6")
        LogUtil.i(TAG, "handleAutoFetchResult: serverTotal=${serverMessages.size}, serverLatest6=$serverLast6")

        val latestLocalId = findLocalLatestMessageId(localSessions)
        LogUtil.i(TAG, "handleAutoFetchResult: latestLocalId=$latestLocalId")

        // Without a usable local id no position can be matched. The normal path falls back to the
        // welcome area.
        if (latestLocalId == null) {
            LogUtil.i(TAG, "handleAutoFetchResult: no valid local messageId → show welcome")
            // 续连时不操作 UI
            if (!isResume) {
                shouldShowOpeningOnEnter = true
                _historyViewState.value = HistoryViewState.Hidden
                updateDisplayState()
            }
            return
        }

        // 在服务器消息中找到本地最后一条消息的位置
        val matchIndex = serverMessages.indexOfFirst { it.id == latestLocalId }
        LogUtil.i(TAG, "handleAutoFetchResult: matchIndex=$matchIndex, serverTotal=${serverMessages.size}")

        when {
            // The local latest id is absent from the server list. Server sessions are placed
            // before local ones, cards are stripped again over the combined list, and the result
            // is persisted.
            matchIndex < 0 -> {
                // 本地消息不在服务器返回中 → 将服务器历史合并到本地历史之前
                LogUtil.i(TAG, "handleAutoFetchResult: no match → merge ${serverMessages.size} server messages into local history")
                val mergedSessions = postProcessSessions(serverSessions)
                _historySessions.value = stripNonLatestCards(mergedSessions + localSessions)
                ChatHistoryRepository.saveSessions(getApp(), _historySessions.value)
                shouldShowOpeningOnEnter = false
                _historyViewState.value = HistoryViewState.Visible
                updateDisplayState()
            }
            // matchIndex equal to the last index means the local latest message is also the newest
            // on the server. For example, with 5 server messages, a match at 4 leaves nothing new,
            // while a match at 2 makes messages 3 and 4 the new ones.
            matchIndex >= serverMessages.size - 1 -> {
                // 本地最后一条恰是服务器最后一条 → 无新消息（续连时只记日志、普通路径显示欢迎区域）
                if (!isResume) {
                    LogUtil.i(TAG, "handleAutoFetchResult: no new messages → welcome area")
                    shouldShowOpeningOnEnter = true
                    _historyViewState.value = HistoryViewState.Hidden
                    updateDisplayState()
                } else {
                    LogUtil.i(TAG, "handleAutoFetchResult: resume, no new messages")
                }
            }
            else -> {
                // 找到匹配位置，后面就是新消息
                val newMessages = serverMessages.subList(matchIndex + 1, serverMessages.size)
                LogUtil.i(TAG, "handleAutoFetchResult: found ${newMessages.size} new messages → append to matching local session")
                // 找本地中哪个 session 包含匹配 messageId，将新消息追加到该 session 末尾
                val updatedSessions = appendNewMessagesToMatchingSession(
                    localSessions, latestLocalId, newMessages
                )
                _historySessions.value = stripNonLatestCards(updatedSessions)
                ChatHistoryRepository.saveSessions(getApp(), _historySessions.value)
                shouldShowOpeningOnEnter = false
                _historyViewState.value = HistoryViewState.Visible
                updateDisplayState()
            }
        }
    }

}

package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val _conversationState = MutableStateFlow(ChatConversationState())

    // 当前会话的 contextId
    private var currentContextId: String? = null
    // 当前用户消息 ID
    private var currentUserMessageId: String? = null

    private var isGenerationStopped = false

    private var isInThinkingFlow = false

    /**
     * 将新的消息追加到包含 anchorId 的本地会话中
     *
     * 边界情况处理：
     * 1. 找到包含 anchorId 的最后一个会话 -> 把新消息追加过去
     * 2. 没找到 -> 追加到最后一个会话
     * 3. 本地没有会话 -> 创建一个虚拟 session 来承载
     */
    private fun appendNewMessagesToMatchingSession(
        localSessions: List<ChatSession>,
        anchorId: String,
        newMessages: List<ChatMessage>
    ): List<ChatSession> {
        // With nothing to add, the input list is returned as is, with no virtual session.
        if (newMessages.isEmpty()) return localSessions
        
        // 优先：在本地 ids 中已存在此 anchorId 的 session 来追加
        var targetSessionIdx = localSessions.indexOfLast { s -> s.messages.any { it.id == anchorId } }
        
        // 后备：如果没找到原始 session，回到最后一个会话
        if (targetSessionIdx < 0) {
            if (localSessions.isEmpty()) {
                // 边界情况：空会话 -> 创建一个虚拟 session
                val newVirtualSession = ChatSession(
                    id = currentContextId ?: "",
                    createdAt = newMessages.firstOrNull()?.createdAt ?: System.currentTimeMillis(),
                    messages = newMessages.map { msg -> msg.copy(fromServer = true) }
                )
                return listOf(newVirtualSession)
            }
            targetSessionIdx = localSessions.lastIndex
        }
        
        val targetSession = localSessions[targetSessionIdx]
        
        // 跳过会话中已存在的消息，其余追加到末尾
        val existingIds = targetSession.messages.map { it.id }.toSet()
        val updated = targetSession.copy(
            messages = ensureRoundTagAfterTimeline(targetSession.messages + newMessages.filter { it.id !in existingIds }.map { msg -> msg.copy(fromServer = true) })
        )
        
        // A new list is returned and localSessions is not modified.
        return localSessions.toMutableList().also { list ->
            list[targetSessionIdx] = updated
        }
    }

    /**
     * Handle resume fetch result.
     * Logic:
     * 1. Find anchor: the last established message (non-streaming, has server ID)
     * 2. Anchor point before (trusted): use current local messages
     * 3. After anchor point (server tail): use server messages, mark as fromServer
     * 4. Compare with current state to avoid unnecessary UI updates
     */
    private fun handleResumeFetchWithMessages(serverSessions: List<ChatSession>) {
        // Sessions are ordered by createdAt before flattening, so index positions follow session
        // order. sortedBy is stable, so ties keep server order.
        val serverMessages = serverSessions
            .sortedBy { it.createdAt }
            .flatMap { it.messages }
        
        val currentMessages = _conversationState.value.messages

        LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: currentMsgCount=${currentMessages.size}, serverMsgCount=${serverMessages.size}")

        // Debug: print last four messages
        val localLast4 = currentMessages.takeLast(4).map { "${it.id.take(8)}(${it.role.name}/${it.type.name})" }
        LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: currentLatest4=$localLast4")
        val serverLast4 = serverMessages.takeLast(4).map { "${it.id.take(8)}(${it.role.name}/${it.type.name})" }
        LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: serverLatest4=$serverLast4")

        // 1. Find anchor point
        val anchorIndex = currentMessages.indexOfLast { isEstablishedMessage(it) }
        // If no established message exists, anchorIndex is -1 and getOrNull yields null, which
        // leads to the content-match branch.
        val anchorId = currentMessages.getOrNull(anchorIndex)?.id

        val merged: List<ChatMessage> = if (anchorId != null) {
            val serverAnchorIdx = serverMessages.indexOfFirst { it.id == anchorId }
            if (serverAnchorIdx < 0) {
                // The anchor cannot be located on the server, so state stays untouched rather than
                // splicing at a guessed position.
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: anchor=${anchorId.take(8)} not found in server → wait WS")
                return
            }

            // Check if server has assistant response after anchor
            val serverTail = serverMessages.subList(serverAnchorIdx, serverMessages.size)
            // drop(1) skips the anchor itself, so an assistant anchor does not count as a new
            // response.
            val hasAssistantResponseAfterAnchor = serverTail.drop(1).any { it.role == MessageRole.Assistant }
            val isGenerating = _conversationState.value.generatingMessageId != null || isInThinkingFlow

            // While generating, or while local still has an empty Sending TimelineCard placeholder,
            // don't replace the tail unless the server already has an assistant response after the anchor.
            val localHasEmptyTimelineCard = currentMessages.any {
                it.type == MessageType.AssistantTimelineCard &&
                        it.status == MessageStatus.Sending &&
                        it.timelineCard?.days?.isEmpty() == true
            }
            // A generating or placeholder state is only overwritten once the server already holds
            // an assistant reply past the anchor.
            if ((isGenerating || localHasEmptyTimelineCard) && !hasAssistantResponseAfterAnchor) {
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: generating but server has no assistant response after anchor → keep local, wait WS")
                return
            }
            
            // The anchor is left out of trusted because serverTail starts at the anchor, so it
            // appears once, in its server form. For example, local [A,B,C] with anchor B and
            // server [X,B,D] give trusted [A] and result [A,B,D]. Local C is dropped unless it is
            // a ThinkingCard.
            val trusted = currentMessages.subList(0, anchorIndex)
            // KEEP local ThinkingCard messages from the anchor on
            val localTail = currentMessages.subList(anchorIndex, currentMessages.size)
            val localStreamingMsgs = localTail.filter { it.type == MessageType.AssistantThinkingCard }
            val markedServerTail = serverTail.map { it.copy(fromServer = true) }
            val result = trusted + markedServerTail
            
            if (localStreamingMsgs.isNotEmpty()) {
                // Put the kept ThinkingCards right after the last user message
                val lastUserIdx = result.indexOfLast { it.role == MessageRole.User }
                // ThinkingCards go right after the last user message, or at the end when there is
                // none. For example, in [A,User,D] they land at index 2, before D.
                val insertPos = if (lastUserIdx >= 0) lastUserIdx + 1 else result.size
                val mutable = result.toMutableList()
                mutable.addAll(insertPos, localStreamingMsgs.map { it.copy(fromServer = false) })
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: anchor=${anchorId.take(8)} matched, trusted=${trusted.size}, serverTail=${serverTail.size}, preserved ${localStreamingMsgs.size} ThinkingCards at $insertPos")
                mutable
            } else {
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: anchor=${anchorId.take(8)} matched at $serverAnchorIdx, trusted=${trusted.size}, serverTail=${serverTail.size}")
                result
            }
        } else if (serverMessages.isNotEmpty()) {
            // No anchor: try content matching
            val lastLocalUserMsg = currentMessages.lastOrNull { it.role == MessageRole.User }
            val userMsgIdx = if (lastLocalUserMsg != null) {
                // The match is on text alone and uses indexOfLast, so repeated identical user
                // texts resolve to the latest one on the server.
                serverMessages.indexOfLast { it.role == MessageRole.User && it.text == lastLocalUserMsg.text }
            } else -1

            if (userMsgIdx >= 0) {
                val serverAfterUser = serverMessages.subList(userMsgIdx + 1, serverMessages.size)
                if (serverAfterUser.isEmpty()) {
                    LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: no anchor, content-matched user but no assistant response → keep local")
                    return
                }
                
                // KEEP all local ThinkingCard messages
                val localStreamingMsgs = currentMessages.filter {
                    it.type == MessageType.AssistantThinkingCard
                }
                
                // Build merged: matched server user message + local ThinkingCards + server messages after it
                val localUserOnly = listOf(serverMessages[userMsgIdx].copy(fromServer = true))
                // Local ThinkingCard messages (keep them to continue rendering)
                val localThinking = localStreamingMsgs.map { it.copy(fromServer = false) }
                val mergedList = localUserOnly + localThinking + serverAfterUser.map { it.copy(fromServer = true) }
                
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: no anchor, content-matched → keep ${localThinking.size} ThinkingCards, append ${serverAfterUser.size} server msgs")
                mergedList
            } else {
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: no anchor, no content match, using server full (${serverMessages.size})")
                serverMessages.map { it.copy(fromServer = true) }
            }
        } else {
            LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: no anchor & server empty → skip")
            return
        }

        // 2. Compare and update
        if (merged.size == currentMessages.size) {
            val isSame = merged.zip(currentMessages).all { (m, c) ->
                m.id == c.id && m.text == c.text && m.type == c.type && m.status == c.status
            }
            if (isSame) {
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: merged equals current, skip update")
                return
            }
        }

        // 3. Stop any currently active generation before merging
        if (_conversationState.value.generatingMessageId != null) {
            LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: stopping active generation before merging")
            isGenerationStopped = true
            stopTypewriter()
            markTimelineCardStopped()
            finalizeTypingMessages()
            isInThinkingFlow = false
            currentUserMessageId = null
        }

        _conversationState.update {
            // Thinking cards are completed before stripAnsweredCards runs on the list.
            val finalMessages = stripAnsweredCards(markThinkingCompleteIfTimelinePopulated(merged))
            it.copy(
                messages = finalMessages,
                generatingMessageId = null,
                composerState = ComposerState.Idle
            )
        }
        // Add round tag for the merged messages
        appendRoundTagIfNeeded()
        // Saving runs last, after the merge and the round-tag step.
        saveCurrentSession()
    }

    /**
     * Mark AssistantThinkingCard messages as complete when a TimelineCard
     * already has populated days.
     */
    private fun markThinkingCompleteIfTimelinePopulated(messages: List<ChatMessage>): List<ChatMessage> {
        if (messages.isEmpty()) return messages

        // A timeline card exists with populated days
        val hasPopulatedTimeline = messages.any {
            it.type == MessageType.AssistantTimelineCard &&
            it.timelineCard?.days?.isNotEmpty() == true
        }
        if (!hasPopulatedTimeline) return messages

        return messages.map {
            // Only cards with isTimelineComplete == false change, and messages with a null
            // thinkingCard stay as they are.
            if (it.type == MessageType.AssistantThinkingCard && it.thinkingCard?.isTimelineComplete == false) {
                it.copy(thinkingCard = it.thinkingCard?.copy(
                    isTimelineComplete = true,
                    currentActionText = str(R.string.chat_task_analysis_phase_short)
                ))
            } else it
        }
    }

    /**
     * Check if a message is an "established" anchor point
     * (not streaming placeholder, has server ID, not interrupted state)
     */
    private fun isEstablishedMessage(msg: ChatMessage): Boolean {
        // The anchor is looked up by id in the server list, so blank or "msg_"-prefixed ids never
        // qualify as anchors.
        if (msg.id.isBlank() || msg.id.startsWith("msg_")) return false
        if (msg.type == MessageType.AssistantTyping) return false
        if (msg.type == MessageType.AssistantThinkingCard) return false
        if (msg.type == MessageType.AssistantRoundTagCard) return false
        if (msg.type == MessageType.SystemTip) return false
        // A Failed message carrying the stopped text is never an anchor.
        if (msg.text == str(R.string.chat_assistant_stopped) && msg.status == MessageStatus.Failed) return false
        // Sending + empty AssistantTimelineCard = still in flight
        if (msg.type == MessageType.AssistantTimelineCard
            && msg.status == MessageStatus.Sending
            && msg.timelineCard?.days?.isEmpty() == true) return false
        return true
    }

}

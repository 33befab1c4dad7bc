package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.RoundTagCardData

// This file shows part of the class ChatViewModel: session post-processing, stripping of
// non-latest cards, round tag insertion, latest message lookup and history parsing.
// Members used here, declared in other parts of the class:
//   private fun str(id: Int): String
//   private fun parseSingleHistoryMessage(obj: JsonObject): ChatMessage?
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ChatViewModel"
    }

    /**
     * 历史会话加载后的后处理：
     * 1. 按 createdAt 升序排列会话
     * 2. 过滤 visibility=false 的消息，其余消息标记为历史消息
     * 3. 孤立的 AssistantTyping → 转为失败提示文字或正常回复
     * 4. roundTagCard.history = true 标记为历史轮次
     * 5. 未结束的 thinkingCard → 更新为 END
     * 6. 在连续两个 User 消息之间补本地「回答已停止」失败气泡，并在时间轴卡后补轮次标签卡
     * 7. 过滤空会话，并处理非最近一轮的可交互卡片
     */
    private fun postProcessSessions(sessions: List<ChatSession>): List<ChatSession> {
        // 先按 createdAt 升序排列
        val sorted = sessions.sortedBy { it.createdAt }
        val processed = sorted.map { session ->
            val postProcessed = session.messages
                .mapNotNull { msg ->
                    // 仅显示 visibility=true 的消息
                    if (!msg.visibility) return@mapNotNull null
                    var m: ChatMessage = msg.copy(isHistory = true)
                    // 恢复后仍为 AssistantTyping 的消息统一改为 AssistantText
                    if (m.type == MessageType.AssistantTyping) {
                        // An empty typing placeholder becomes a failed stop bubble, while one with
                        // text becomes a normal reply.
                        m = if (m.text.isEmpty()) {
                            // 没有文本，说明是孤立的 typing 占位，降级为失败提示
                            m.copy(
                                type = MessageType.AssistantText,
                                text = str(R.string.chat_assistant_stopped),
                                status = MessageStatus.Failed
                            )
                        } else {
                            // 有文本但仍是 typing 类型，直接标记为正常回复
                            m.copy(
                                type = MessageType.AssistantText,
                                status = MessageStatus.Sent
                            )
                        }
                    }
                    // A message left as Sending is shown as sent. This also applies after the
                    // typing conversion above.
                    if (m.status == MessageStatus.Sending) {
                        m = m.copy(status = MessageStatus.Sent)
                    }
                    // 标记 roundTagCard 为历史轮次
                    if (m.roundTagCard != null) {
                        m = m.copy(roundTagCard = m.roundTagCard!!.copy(history = true))
                    }
                    // 未结束的思考卡片统一标记为结束
                    if (m.type == MessageType.AssistantThinkingCard && m.thinkingCard != null) {
                        val tc = m.thinkingCard!!
                        // Cards already at End with a complete timeline are left unchanged.
                        if (tc.status != com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus.End
                            || !tc.isTimelineComplete) {
                            m = m.copy(
                                thinkingCard = tc.copy(
                                    status = com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus.End,
                                    isTimelineComplete = true
                                )
                            )
                        }
                    }
                    m
                }
            // Stop bubbles are inserted again after hidden messages are filtered out. Two user
            // messages that had only a hidden reply between them get a bubble here. Bubbles
            // already inserted while parsing have the Assistant role, so they never form a new
            // user pair and are not doubled.
            session.copy(messages = ensureRoundTagAfterTimeline(insertStoppedTipsBetweenConsecutiveUserMessages(postProcessed)))
        }.filter { it.messages.isNotEmpty() }
        return stripNonLatestCards(processed)
    }

    /**
     * 截图恢复时，只有最近一条 AssistantDecisionCard 和最近一条未确认的 InfoConfirmCard 保留可交互状态；
     * 其余旧的决策卡片被移除，其余未确认的补全卡片置为 confirmed=true。
     *
     * 判断标准：该卡片之后再无用户发言时，才视为「最近轮次」。
     */
    private fun stripNonLatestCards(sessions: List<ChatSession>): List<ChatSession> {
        // 合并全部 session 消息，用于跨 session 判断卡片位置
        val allMessages = sessions.flatMap { it.messages }

        // Indices follow the order of the sessions argument. The caller passes them sorted by
        // createdAt, so "last" means chronologically last across all sessions.
        val lastDecisionIndex = allMessages.indexOfLast { it.decisionCard != null }
        val lastInfoConfirmIndex = allMessages.indexOfLast { it.infoConfirmCard != null && !it.infoConfirmCard!!.isConfirmed }

        if (lastDecisionIndex < 0 && lastInfoConfirmIndex < 0) return sessions

        // 若该卡片之后还有用户发言，说明用户已主动推进，
        // 该轮决策被「放弃」，不保留可交互状态。
        val anyUserAfterDecision = if (lastDecisionIndex >= 0) {
            // When the card is the final message, this range is empty and any() is false, so the
            // card is kept.
            allMessages.subList(lastDecisionIndex + 1, allMessages.size).any { it.role == MessageRole.User }
        } else false
        val anyUserAfterInfoConfirm = if (lastInfoConfirmIndex >= 0) {
            allMessages.subList(lastInfoConfirmIndex + 1, allMessages.size).any { it.role == MessageRole.User }
        } else false

        // 只有「确实是最近一轮且用户未后续发言」才保留可交互状态
        val keepDecisionMsgId = if (lastDecisionIndex >= 0 && !anyUserAfterDecision) allMessages[lastDecisionIndex].id else null
        val keepInfoConfirmMsgId = if (lastInfoConfirmIndex >= 0 && !anyUserAfterInfoConfirm) allMessages[lastInfoConfirmIndex].id else null

        return sessions.map { session ->
            session.copy(messages = session.messages.map { msg ->
                var m = msg
                // With no kept id, every decision card is removed.
                if (m.decisionCard != null && m.id != keepDecisionMsgId) {
                    m = m.copy(decisionCard = null)
                }
                // Cards that are already confirmed are left unchanged. Only older unconfirmed
                // cards are forced to confirmed.
                if (m.infoConfirmCard != null && !m.infoConfirmCard!!.isConfirmed && m.id != keepInfoConfirmMsgId) {
                    m = m.copy(infoConfirmCard = m.infoConfirmCard!!.copy(isConfirmed = true))
                }
                m
            })
        }
    }

    /**
     * 确保带每日行程的 AssistantTimelineCard 后紧跟 AssistantRoundTagCard：
     * 若某条 timeline 卡后紧跟的不是 round_tag_card，则补一条。
     */
    private fun ensureRoundTagAfterTimeline(messages: List<ChatMessage>): List<ChatMessage> {
        val out = mutableListOf<ChatMessage>()
        for (i in messages.indices) {
            val m = messages[i]
            out.add(m)
            if (m.type != MessageType.AssistantTimelineCard) continue
            val days = m.timelineCard?.days
            if (days.isNullOrEmpty()) continue
            // The check looks at the input list, so a tag this loop has just added is never seen
            // as the next message.
            val next = messages.getOrNull(i + 1)
            if (next?.type == MessageType.AssistantRoundTagCard) continue
            out.add(
                ChatMessage(
                    role = MessageRole.Assistant,
                    type = MessageType.AssistantRoundTagCard,
                    status = MessageStatus.Sent,
                    isHistory = m.isHistory,
                    roundTagCard = RoundTagCardData(
                        history = m.isHistory,
                        accept = m.timelineCard!!.isAccept
                    )
                )
            )
        }
        return out
    }

    private fun findLocalLatestMessageId(sessions: List<ChatSession>): String? {
        // 先按 createdAt 升序排列，再展开全部消息
        val sortedSessions = sessions.sortedBy { it.createdAt }
        val all = sortedSessions.flatMap { it.messages }

        // 从末尾查找真实服务器 id（非 msg_ 前缀）
        for (i in all.indices.reversed()) {
            val m = all[i]
            val id = m.id
            // The return value skips failed messages whose text is exactly this literal, local ids
            // starting with msg_, blank ids, and thinking, round-tag and system-tip entries. A
            // failed message with any other text still qualifies.
            if ((m.text != "已停止回答" || m.status != MessageStatus.Failed)
                && !id.startsWith("msg_")
                && id.isNotBlank()
                && m.type != MessageType.AssistantThinkingCard
                && m.type != MessageType.AssistantRoundTagCard
                && m.type != MessageType.SystemTip
            ) {
                return id
            }
        }
        return null
    }

    private fun parseHistoryListData(data: JsonObject): List<ChatSession> {
        val sessions = mutableListOf<ChatSession>()
        // 服务器返回扁平格式：{ "contextId": "...", "messages": [...] }（单个会话，倒序）
        val flatMessages = data.getAsJsonArray("messages")
        // The flat format takes precedence. An empty or missing messages array falls through to
        // the list formats.
        if (flatMessages != null && flatMessages.size() > 0) {
            val ctxId = data.get("contextId")?.asString ?: ""
            LogUtil.d(TAG, "parseHistoryListData: flat format, ${flatMessages.size()} raw messages, contextId=$ctxId")
            // 服务器返回倒序（最新在前），需反转为正序（最旧在前）
            val chatMessages = parseHistoryMessages(flatMessages).reversed()
            LogUtil.d(TAG, "parseHistoryListData: parsed ${chatMessages.size} messages (from ${flatMessages.size()} raw)")
            if (chatMessages.isNotEmpty()) {
                // After reversal the first message is the oldest, so the session takes the oldest
                // message's time.
                val sessionCreatedAt = chatMessages.firstOrNull()?.createdAt ?: 0L
                sessions.add(ChatSession(contextId = ctxId, createdAt = sessionCreatedAt, messages = chatMessages))
            }
            return sessions
        }
        // 服务器返回：data.list[] 或 data.data.list[]
        val list = data.getAsJsonArray("list")
            ?: data.getAsJsonObject("data")?.getAsJsonArray("list")
            ?: return sessions
        for (i in 0 until list.size()) {
            val obj = list[i].asJsonObject ?: continue
            val ctxId = obj.get("contextId")?.asString ?: ""
            // 服务端返回格式：{ "contextId": "...", "messages": [...] }
            val messagesArray = obj.getAsJsonArray("messages")
            if (messagesArray != null && messagesArray.size() > 0) {
                // Messages keep the server order here and are not reversed. createdAt is taken
                // from the first element.
                val chatMessages = parseHistoryMessages(messagesArray)
                if (chatMessages.isNotEmpty()) {
                    val sessionCreatedAt = chatMessages.firstOrNull()?.createdAt ?: 0L
                    sessions.add(ChatSession(
                        contextId = ctxId,
                        createdAt = sessionCreatedAt,
                        messages = chatMessages
                    ))
                }
            } else {
                // 兼容：单条消息格式
                val msg = parseSingleHistoryMessage(obj)
                if (msg != null) {
                    sessions.add(
                        ChatSession(
                            contextId = ctxId,
                            createdAt = msg.createdAt,
                            messages = listOf(msg)
                        )
                    )
                }
            }
        }
        return sessions
    }

    private fun parseHistoryMessages(array: JsonArray): List<ChatMessage> {
        val raw = array.mapNotNull { elem ->
            val msgObj = elem.asJsonObject
            parseSingleHistoryMessage(msgObj)
        }
        return insertStoppedTipsBetweenConsecutiveUserMessages(raw)
    }

    /**
     * 在连续两条用户消息之间补一条「回答已停止」失败气泡。
     */
    private fun insertStoppedTipsBetweenConsecutiveUserMessages(messages: List<ChatMessage>): List<ChatMessage> {
        // With fewer than two messages no adjacent pair exists.
        if (messages.size < 2) return messages
        val result = mutableListOf<ChatMessage>()
        for (i in messages.indices) {
            result.add(messages[i])
            // Example: [U1, U2, A, U3, U4] becomes [U1, tip, U2, A, U3, tip, U4].
            if (i < messages.lastIndex &&
                messages[i].role == MessageRole.User &&
                messages[i + 1].role == MessageRole.User
            ) {
                result.add(
                    ChatMessage(
                        role = MessageRole.Assistant,
                        type = MessageType.AssistantText,
                        text = str(R.string.chat_assistant_stopped),
                        status = MessageStatus.Failed,
                        isHistory = true
                    )
                )
            }
        }
        return result
    }
}

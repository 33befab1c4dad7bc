/*
 * Stores each user's chatbot sessions as one Gson-serialized JSON list under a single key in a
 * per-user MMKV instance. Writes go through appendOrUpdateSession, which reads the stored list via
 * loadRawSessions, replaces or appends the matching session, and passes the result to saveSessions
 * for trimming, message dedup by id and encoding. loadSessions is the display path: it sorts
 * sessions by start time, cleans each message, dedups, inserts "stopped" placeholders between
 * back-to-back user messages, and drops sessions left empty. Parse or write failures are logged
 * and swallowed, and reads then return an empty list.
 */
package com.lorvoro.nook_client.chatbot.history

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.reflect.TypeToken
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.DecisionCardData
import com.lorvoro.nook_client.chatbot.model.DecisionOption
import com.lorvoro.nook_client.chatbot.model.InfoConfirmCardData
import com.lorvoro.nook_client.chatbot.model.InfoConfirmItem
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.ReviewCardData
import com.lorvoro.nook_client.chatbot.model.RoundTagCardData
import com.lorvoro.nook_client.chatbot.model.StrategyPlanCardData
import com.lorvoro.nook_client.chatbot.model.StrategyPlanItem
import com.lorvoro.nook_client.chatbot.model.SuggestionCardListData
import com.lorvoro.nook_client.chatbot.model.TaskRecommendCardData
import com.lorvoro.nook_client.chatbot.model.ThinkingCardData
import com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus
import com.lorvoro.nook_client.chatbot.model.TimelineCardData
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * ChatBot 历史记录本地持久化仓库
 *
 * 操作 MMKV（ID=chatbot_history_<userId>），最多存储 100 个会话。
 * 会话按 contextId + sessionStartTime 联合去重。
 */
 object ChatHistoryRepository {

    private const val TAG = "ChatHistoryRepo"
    private const val KEY_SESSIONS = "sessions"
    private const val MAX_SESSIONS = 100
    /** MMKV 实例 ID 前缀（实际 ID 会带上 userId） */
    private const val MMKV_ID_PREFIX = "chatbot_history"

    /** 获取当前用户的 MMKV 实例 */
    private fun mmkv(context: Context): MMKV {
        // The instance ID embeds the current user id, so each user reads and writes a separate
        // store, and calls made after the user changes go to the new user's store.
        val userId = UserSessionManager.getUserId(context)
        return MMKV.mmkvWithID("${MMKV_ID_PREFIX}_$userId", MMKV.SINGLE_PROCESS_MODE)
    }

    /**
     * Each InstanceCreator gives Gson a Kotlin-constructed default object to fill, so fields
     * absent from stored JSON keep their declared defaults. ChatMessage starts as User/UserText,
     * and those values remain only when the JSON lacks role or type.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(ChatMessage::class.java, InstanceCreator { ChatMessage(role = MessageRole.User, type = MessageType.UserText) })
        .registerTypeAdapter(ChatAttachment::class.java, InstanceCreator { ChatAttachment() })
        .registerTypeAdapter(ThinkingCardData::class.java, InstanceCreator { ThinkingCardData() })
        .registerTypeAdapter(TimelineCardData::class.java, InstanceCreator { TimelineCardData() })
        .registerTypeAdapter(RoundTagCardData::class.java, InstanceCreator { RoundTagCardData() })
        .registerTypeAdapter(SuggestionCardListData::class.java, InstanceCreator { SuggestionCardListData() })
        .registerTypeAdapter(TaskRecommendCardData::class.java, InstanceCreator { TaskRecommendCardData() })
        .registerTypeAdapter(StrategyPlanCardData::class.java, InstanceCreator { StrategyPlanCardData() })
        .registerTypeAdapter(StrategyPlanItem::class.java, InstanceCreator { StrategyPlanItem() })
        .registerTypeAdapter(DecisionCardData::class.java, InstanceCreator { DecisionCardData() })
        .registerTypeAdapter(DecisionOption::class.java, InstanceCreator { DecisionOption() })
        .registerTypeAdapter(InfoConfirmCardData::class.java, InstanceCreator { InfoConfirmCardData() })
        .registerTypeAdapter(InfoConfirmItem::class.java, InstanceCreator { InfoConfirmItem() })
        .registerTypeAdapter(ReviewCardData::class.java, InstanceCreator { ReviewCardData() })
        .registerTypeAdapter(ChatSession::class.java, InstanceCreator { ChatSession() })
        .create()

    /**
     * 同步加载所有历史会话（返回非空消息的会话）。
     */
    fun loadSessions(context: Context): List<ChatSession> {
        LogUtil.d(TAG, "loadSessions: reading from MMKV")
        val json = mmkv(context).decodeString(KEY_SESSIONS)
        if (json.isNullOrBlank()) {
            LogUtil.d(TAG, "loadSessions: no data in MMKV")
            return emptyList()
        }
        return try {
            // The anonymous TypeToken subclass captures the generic List<ChatSession> type, so
            // Gson builds ChatSession elements instead of plain maps.
            val type = object : TypeToken<List<ChatSession>>() {}.type
            val sorted = gson.fromJson<List<ChatSession>>(json, type)
                .sortedBy { it.sessionStartTime }
            val sessions = sorted
                .mapIndexed { index, s ->
                    val isLatest = index == sorted.size - 1 && s.isGenerating
                    // Order matters: hidden and empty typing messages are removed before
                    // placeholders are computed. Two user messages separated only by a dropped
                    // message therefore still get a placeholder between them.
                    val cleanedMessages = s.messages.mapNotNull { msg -> cleanHistoryMessage(msg, isLatest) }
                    s.copy(
                        messages = insertStoppedPlaceholders(
                            dedupMessagesById(cleanedMessages, "loadSessions(contextId=${s.contextId})")
                        ),
                    )
                }.filter { it.messages.isNotEmpty() }
            // Sessions whose messages were all removed by cleaning are excluded from the result
            // and from this count.
            val totalMsgs = sessions.sumOf { it.messages.size }
            LogUtil.d(TAG, "loadSessions: parsed ${sessions.size} sessions, totalMsgs=$totalMsgs")
            sessions
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to load sessions: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * 保存会话列表到 MMKV。
     * 超过 MAX_SESSIONS 时，删除最早的会话。
     */
    fun saveSessions(context: Context, sessions: List<ChatSession>) {
        LogUtil.d(TAG, "saveSessions: saving ${sessions.size} sessions")
        try {
            // Keeps the 100 sessions with the latest sessionStartTime. For example, 101 sessions
            // drops the one with the smallest start time. Under the limit, the caller's order is
            // kept unsorted.
            val trimmed = if (sessions.size > MAX_SESSIONS) {
                sessions.sortedBy { it.sessionStartTime }.takeLast(MAX_SESSIONS)
            } else {
                sessions
            }
            // 保存前按 ID 去重
            val deduped = trimmed.map { s ->
                s.copy(messages = dedupMessagesById(s.messages, "saveSessions(contextId=${s.contextId})"))
            }
            val json = gson.toJson(deduped)
            // Every save rewrites the whole list under the one key.
            mmkv(context).encode(KEY_SESSIONS, json)
        } catch (e: Exception) {
            // On failure the previously stored value is left untouched.
            LogUtil.e(TAG, "Failed to save sessions: ${e.message}", e)
        }
    }

    /**
     * 更新指定会话（根据 contextId + sessionStartTime 匹配）。
     */
    fun appendOrUpdateSession(context: Context, session: ChatSession) {
        LogUtil.d(TAG, "appendOrUpdateSession: contextId=${session.contextId}, msgs=${session.messages.size}")
        // Reads the raw list rather than loadSessions output. Otherwise cleaned messages and
        // generated placeholders from every other session would be written back on this save.
        val sessions = loadRawSessions(context).toMutableList()
        // Matching needs both contextId and sessionStartTime. The same contextId with a different
        // start time is stored as a separate session.
        val index = sessions.indexOfFirst {
            it.contextId == session.contextId && it.sessionStartTime == session.sessionStartTime
        }
        // Typing messages are stored only while the session is still generating, and messages with
        // visibility false are never stored.
        val sessionToSave = session.copy(
            messages = session.messages.filterNot {
                (it.type == MessageType.AssistantTyping && !session.isGenerating) || !it.visibility
            },
        )
        // An empty session is neither added nor used to replace an existing stored copy, so any
        // earlier stored version stays.
        if (sessionToSave.messages.isEmpty()) return
        if (index >= 0) {
            sessions[index] = sessionToSave
        } else {
            sessions.add(sessionToSave)
        }
        saveSessions(context, sessions)
    }

    /**
     * 清空所有历史记录
     */
    fun clearAll(context: Context) {
        // Removes only the current user's list, since mmkv resolves the per-user instance.
        mmkv(context).removeValueForKey(KEY_SESSIONS)
    }

    /**
     * 加载原始会话列表（不做过滤，用于内部更新操作）。
     */
    private fun loadRawSessions(context: Context): List<ChatSession> {
        val json = mmkv(context).decodeString(KEY_SESSIONS)
        if (json.isNullOrBlank()) {
            return emptyList()
        }
        return try {
            val type = object : TypeToken<List<ChatSession>>() {}.type
            gson.fromJson<List<ChatSession>>(json, type).map { s ->
                s.copy(messages = dedupMessagesById(s.messages, "loadRawSessions(contextId=${s.contextId})"))
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to load raw sessions: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Keeps the first message for each id and preserves order. For example, ids a, b, a, c become
     * a, b, c with removed = 1. Lists shorter than two are returned as they are.
     */
    private fun dedupMessagesById(messages: List<ChatMessage>, where: String): List<ChatMessage> {
        if (messages.size < 2) return messages
        val seen = HashSet<String>(messages.size)
        var removed = 0
        val out = ArrayList<ChatMessage>(messages.size)
        for (m in messages) {
            if (seen.add(m.id)) out += m else removed++
        }
        if (removed > 0) {
            LogUtil.w(TAG, "dedupMessagesById[$where]: removed $removed duplicate-id messages (kept=${out.size})")
        }
        return out
    }

    /**
     * 历史记录回显时，为连续两条用户消息之间各插入一条“已停止回答”标识。
     */
    private fun insertStoppedPlaceholders(messages: List<ChatMessage>): List<ChatMessage> {
        // For roles User, User, Assistant the result is User, placeholder, User, Assistant. Each
        // placeholder gets a new random id, so ids differ from one load to the next.
        if (messages.size < 2) return messages
        val result = mutableListOf<ChatMessage>()
        for (i in messages.indices) {
            result += messages[i]
            // 如果当前消息是 user 且下一条也是 user，说明上一轮被手动停止了
            if (i < messages.size - 1 &&
                messages[i].role == MessageRole.User &&
                messages[i + 1].role == MessageRole.User
            ) {
                result += ChatMessage(
                    id = java.util.UUID.randomUUID().toString(),
                    role = MessageRole.Assistant,
                    type = MessageType.AssistantText,
                    text = "已停止回答",
                    status = MessageStatus.Failed,
                    visibility = true,
                )
            }
        }
        return result
    }

    private fun cleanHistoryMessage(msg: ChatMessage, preserveTyping: Boolean = false): ChatMessage? {
        // Hidden messages are dropped entirely and never reach the display list.
        if (!msg.visibility) return null
        var m = msg.copy(visibility = true)
        // Outside the latest generating session, a typing message with text becomes a finished
        // AssistantText marked Sent. One with null or empty text is dropped.
        if (m.type == MessageType.AssistantTyping) {
            if (preserveTyping) return m
            return if (m.text.orEmpty().isNotEmpty()) {
                m.copy(type = MessageType.AssistantText, status = MessageStatus.Sent)
            } else {
                null
            }
        }
        val thinking = m.thinkingCard
        // A thinking card is shown as finished (End with a complete timeline) unless it belongs to
        // the latest generating session. The check avoids a copy when it is already finished.
        if (m.type == MessageType.AssistantThinkingCard && thinking != null) {
            if (preserveTyping) return m
            if (thinking.status != ThinkingCardStatus.End || !thinking.isTimelineComplete) {
                m = m.copy(
                    thinkingCard = thinking.copy(
                        status = ThinkingCardStatus.End,
                        isTimelineComplete = true,
                    ),
                )
            }
        }
        // Stale Sending states become Sent after reload. Every round tag card is then flagged
        // isHistory, even in the latest generating session.
        if (!preserveTyping && m.status == MessageStatus.Sending) {
            m = m.copy(status = MessageStatus.Sent)
        }

        // 确保轮次标记卡片在历史记录中标记为已完成
        m.roundTagCard?.let { rtc ->
            m = m.copy(roundTagCard = rtc.copy(isHistory = true))
        }
        return m
    }
}

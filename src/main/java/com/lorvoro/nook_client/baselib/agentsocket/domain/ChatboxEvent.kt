/*
 * Defines a closed set of immutable chat box events as data classes, so instances compare and copy
 * by value. Because the parent is sealed, a `when` over ChatboxEvent can cover every subtype
 * without an else branch. Start and end variants carry matching fields such as msgType, messageId
 * or callId.
 */
package com.lorvoro.nook_client.baselib.agentsocket.domain

import com.google.gson.JsonObject

sealed class ChatboxEvent {
    /**
     * Only the first four fields are required; the other fields default to true or null, so
     * callers can omit them.
     */
    data class MessageReceived(
        val text: String,
        val contextId: String?,
        val metadata: JsonObject?,
        val msgType: Int,
        val visibility: Boolean = true,
        val agentMode: String? = null,
        val messageId: String? = null
    ) : ChatboxEvent()
    data class CardMessage(val cardData: String, val messageId: String? = null) : ChatboxEvent()

    // 响应式输出事件
    data class MessageStart(val msgType: Int, val messageId: String? = null) : ChatboxEvent()
    data class MessageDelta(val content: String, val msgType: Int, val messageId: String? = null) : ChatboxEvent()
    data class MessageEnd(val msgType: Int, val messageId: String? = null) : ChatboxEvent()
    /**
     * Unlike the other message events, messageId has no default here, so every call must pass it,
     * even as null.
     */
    data class MessageStop(val contextId: String?, val messageId: String?) : ChatboxEvent()
    // 思考状态事件
    data class ThinkingStart(val msgType: Int) : ChatboxEvent()
    data class ThinkingDelta(val content: String, val msgType: Int) : ChatboxEvent()
    data class ThinkingEnd(val msgType: Int) : ChatboxEvent()
    // 工具调用事件
    data class ToolStart(val name: String, val callId: String, val args: String?) : ChatboxEvent()
    /**
     * Both result and error are nullable, and nothing here stops both being set or both being
     * null.
     */
    data class ToolDone(val name: String, val callId: String, val result: String?, val error: String?) : ChatboxEvent()
    // Agent 调用事件
    data class AgentCall(val mode: String?) : ChatboxEvent()
    // Dispatch 调用事件
    data class Dispatch(val agent: String, val mode: String?) : ChatboxEvent()
    // RunLoopStart 轮次开始事件
    data class RunLoopStart(val agent: String, val iteration: Int) : ChatboxEvent()
    data class Status(val stage: String, val message: String?) : ChatboxEvent()
    /**
     * Both IDs are non-null here, while Init allows a null clientMessageId.
     */
    data class MessageCreated(
        val messageId: String,
        val contextId: String?,
        val clientMessageId: String
    ) : ChatboxEvent()
    data class ContextIdReceived(val contextId: String) : ChatboxEvent()
    data class Error(val errorMessage: String) : ChatboxEvent()
    /**
     * Equality here and in HistoryList depends on Gson's JsonObject equality, which compares
     * members by value.
     */
    data class Debug(val raw: JsonObject) : ChatboxEvent()
    data class Init(
        val messageId: String,
        val contextId: String?,
        val clientMessageId: String?
    ) : ChatboxEvent()

    data class WelcomeMessage(val prologue: String) : ChatboxEvent()
    data class HistoryList(val data: JsonObject) : ChatboxEvent()
}

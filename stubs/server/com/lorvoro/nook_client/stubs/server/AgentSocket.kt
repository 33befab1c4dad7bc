// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the agent WebSocket at /ws?token=... (the app's
// baselib/agentsocket): ping answers and the CHATBOX commands (the chat's replies are built in ChatRoutes.kt).
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** What tests see of one WebSocket connection: the frames it got and sent, as raw JSON text. */
data class WsConnectionView(
    val id: Int,
    val userId: Int,
    val open: Boolean,
    val received: List<String>,
    val sent: List<String>,
)

/**
 * Frames are WsMessage JSON: {"businessType", "data": {...}, "timestamp"}. CHATBOX frames carry
 * data.cmd; [chatbox] maps a cmd to its handler, so areas add commands with one entry each.
 */
internal class AgentSocket(private val state: BackendState) {
    private val nextId = AtomicInteger(1)
    private val connections = CopyOnWriteArrayList<Connection>()
    val chatbox = HashMap<String, (Connection, JsonObject) -> Unit>()

    init {
        installChatboxCommands()
    }

    /** Answers the upgrade request: a known token gets the socket, anything else HTTP 401 (no socket). */
    fun upgrade(request: RecordedRequest, url: HttpUrl): MockResponse {
        if (!request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            return Reply.Envelope(400, "需要 WebSocket 升级请求", null, httpStatus = 400).toMockResponse()
        }
        val token = url.queryParameter("token")
        val user = synchronized(state) { token?.let(state::userByToken) }
            ?: return Reply.Envelope(401, "未登录或登录已过期", null, httpStatus = 401).toMockResponse()
        val connection = Connection(nextId.getAndIncrement(), user.id)
        connections += connection
        return MockResponse().withWebSocketUpgrade(connection)
    }

    /**
     * What the server sends a user on its own (notifications, emoji_generation results): the frame
     * goes to every open connection of [userId]; returns how many got it.
     */
    fun pushToUser(userId: Int, businessType: String, data: JsonObject): Int =
        connections.filter { it.userId == userId && it.open }.onEach { it.send(businessType, data) }.size

    /** The server ends every open connection of [userId] (going away, as on a restart); returns how many. */
    fun drop(userId: Int): Int = connections.filter { it.userId == userId && it.open }.onEach { it.drop() }.size

    fun views(): List<WsConnectionView> = connections.map {
        WsConnectionView(it.id, it.userId, it.open, it.received.toList(), it.sent.toList())
    }

    inner class Connection(val id: Int, val userId: Int) : WebSocketListener() {
        @Volatile private var socket: WebSocket? = null
        @Volatile var open = false
            private set
        val received = CopyOnWriteArrayList<String>()
        val sent = CopyOnWriteArrayList<String>()

        fun send(businessType: String, data: JsonObject) {
            val frame = JsonObject().apply {
                addProperty("businessType", businessType)
                add("data", data)
                addProperty("timestamp", System.currentTimeMillis())
            }
            val text = gson.toJson(frame)
            sent += text
            socket?.send(text)
        }

        fun drop() {
            open = false
            socket?.close(1001, "going away")
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            open = true
            // The app ignores welcome frames; it is what the server says on connect.
            send("welcome", JsonObject().apply {
                addProperty("userId", userId)
                addProperty("connectionId", id)
            })
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received += text
            val frame = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            val data = frame.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            when (frame.stringOrNull("businessType")) {
                // HeartbeatManager only needs its ping to be delivered; the answer is a "ping" frame
                // (ConnectionManager keeps those out of its log).
                "ping" -> send("ping", JsonObject().apply { addProperty("type", "pong") })
                "CHATBOX" -> data.stringOrNull("cmd")?.let { chatbox[it] }?.let { handler ->
                    synchronized(state) { handler(this, data) }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            open = false
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            open = false
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            open = false
        }
    }

    private fun installChatboxCommands() {
        // ChatboxManager.requestContextId sends {"cmd":"RequestContextId","userId"}; it reads
        // data.contextId of a CHATBOX frame with the same cmd. Each request gets a fresh context,
        // "ctx-<userId>-<n>" (the chat reads the userId it sends with from the second segment).
        chatbox["RequestContextId"] = { connection, _ ->
            val contextId = "ctx-${connection.userId}-" + UUID.randomUUID().toString().replace("-", "")
            state.chatContexts[contextId] = connection.userId
            state.chat.contexts[contextId] = ChatContext(contextId, connection.userId)
            connection.send("CHATBOX", JsonObject().apply {
                addProperty("cmd", "RequestContextId")
                addProperty("contextId", contextId)
                addProperty("userId", connection.userId)
            })
        }

        // InitiateDialogue {message: {messageId, contextId, contentParts, metadata: {mode}}}: the
        // user message is stored, then the reply streams as the frames ChatboxManager reads
        // (data.type): init (server id of the user message), status, chunk {content} pieces and
        // message {message: {messageId, contentParts, metadata}}; an unknown context gets error.
        chatbox["InitiateDialogue"] = { connection, data ->
            val message = data.get("message")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            val context = message.stringOrNull("contextId")?.let { state.chat.contexts[it] }
                ?.takeIf { it.userId == connection.userId && !it.closed }
            if (context == null) {
                connection.send("CHATBOX", dialogueEvent("error") { addProperty("error", "会话不存在或已结束") })
            } else {
                val parts = message.get("contentParts")?.takeIf { it.isJsonArray }?.asJsonArray ?: com.google.gson.JsonArray()
                val text = parts.mapNotNull { p -> p.asJsonObject.takeIf { it.stringOrNull("type") == "text" }?.stringOrNull("text") }.joinToString("")
                val images = parts.count { it.asJsonObject.stringOrNull("type") == "image" }
                val mode = message.get("metadata")?.takeIf { it.isJsonObject }?.asJsonObject?.stringOrNull("mode")
                val userMsgId = "m_${state.chat.nextMessage++}"
                val replyId = "m_${state.chat.nextMessage++}"
                context.messages += JsonObject().apply {
                    addProperty("messageId", userMsgId)
                    addProperty("role", "user")
                    addProperty("visibility", message.get("visibility")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true)
                    add("contentParts", parts.deepCopy())
                    addProperty("createdAt", System.currentTimeMillis())
                }
                val reply = state.chat.composeReply(connection.userId, text, images, mode, replyId)
                if (reply.metadata?.get("cardType")?.asInt == 6) context.cardSources[replyId] = text to 0
                val generation = ++context.streamGeneration
                val clientId = message.stringOrNull("messageId")
                Thread { stream(connection, context, generation, clientId, userMsgId, replyId, reply) }
                    .apply { isDaemon = true }.start()
            }
        }

        // StopDialogue {contextId, messageId}: the reply being streamed stops; nothing of it is kept.
        chatbox["StopDialogue"] = { connection, data ->
            data.stringOrNull("contextId")?.let { state.chat.contexts[it] }
                ?.takeIf { it.userId == connection.userId }?.let { it.streamGeneration++ }
        }

        // CleanContext {contextId}: the context ends (a stream stops; later sends to it get error).
        chatbox["CleanContext"] = { connection, data ->
            data.stringOrNull("contextId")?.let { state.chat.contexts[it] }
                ?.takeIf { it.userId == connection.userId }?.let {
                    it.closed = true
                    it.streamGeneration++
                    state.chatContexts.remove(it.id)
                }
        }

        // GetCardMessage {contextId, cardType, msgId}: a refreshed suggestion list for that card,
        // pushed as PushCardMessage {cardData: {cardType, messageId, data: {card_item_list}}}.
        chatbox["GetCardMessage"] = { connection, data ->
            val context = data.stringOrNull("contextId")?.let { state.chat.contexts[it] }
                ?.takeIf { it.userId == connection.userId }
            val msgId = data.stringOrNull("msgId")
            val source = msgId?.let { context?.cardSources?.get(it) }
            if (context != null && source != null && data.stringOrNull("cardType") == "6") {
                val round = source.second + 1
                context.cardSources[msgId] = source.first to round
                connection.send("CHATBOX", JsonObject().apply {
                    addProperty("cmd", "PushCardMessage")
                    add("cardData", JsonObject().apply {
                        addProperty("cardType", 6)
                        addProperty("messageId", msgId)
                        add("data", JsonObject().apply { add("card_item_list", suggestionItems(source.first, round)) })
                    })
                })
            }
        }
    }

    private fun dialogueEvent(type: String, fill: JsonObject.() -> Unit) = JsonObject().apply {
        addProperty("cmd", "InitiateDialogue")
        addProperty("msgType", 1)
        addProperty("type", type)
        fill()
    }

    /** Sends the reply's frames a few ms apart, as long as no stop bumped the context's generation. */
    private fun stream(
        connection: Connection, context: ChatContext, generation: Int,
        clientId: String?, userMsgId: String, replyId: String, reply: ChatReply,
    ) {
        fun live() = synchronized(state) { context.streamGeneration == generation }
        fun emit(type: String, fill: JsonObject.() -> Unit): Boolean {
            Thread.sleep(STREAM_STEP_MS)
            if (!live()) return false
            connection.send("CHATBOX", dialogueEvent(type, fill))
            return true
        }
        if (!emit("init") {
                addProperty("messageId", userMsgId)
                addProperty("contextId", context.id)
                addProperty("clientMessageId", clientId)
            }) return
        if (!emit("status") { addProperty("stage", "generating"); addProperty("message", "正在回复") }) return
        for (piece in reply.thinking.chunked(STREAM_PIECE)) {
            if (!emit("chunk") { addProperty("thinking", piece) }) return
        }
        // A plan is made by the planning agent, announced before it is sent.
        if (reply.metadata?.get("cardType")?.asInt == 2 &&
            !emit("run_loop.start") { addProperty("agent", "task.generate_plan"); addProperty("iteration", 0) }) return
        for ((i, piece) in reply.text.chunked(STREAM_PIECE).withIndex()) {
            while (i > 0 && ChatBackend.holdReplies && live()) Thread.sleep(STREAM_STEP_MS)
            if (!emit("chunk") { addProperty("content", piece); addProperty("messageId", replyId) }) return
        }
        val full = JsonObject().apply {
            addProperty("messageId", replyId)
            addProperty("contextId", context.id)
            addProperty("role", "assistant")
            addProperty("visibility", true)
            add("contentParts", com.google.gson.JsonArray().apply {
                if (reply.text.isNotEmpty()) add(JsonObject().apply { addProperty("type", "text"); addProperty("text", reply.text) })
            })
            reply.metadata?.let { add("metadata", it) }
            addProperty("createdAt", System.currentTimeMillis())
        }
        synchronized(state) {
            if (context.streamGeneration != generation) return
            context.messages += full.deepCopy()
        }
        emit("message") { add("message", full) }
    }

    private companion object {
        const val STREAM_STEP_MS = 40L
        const val STREAM_PIECE = 6
    }
}

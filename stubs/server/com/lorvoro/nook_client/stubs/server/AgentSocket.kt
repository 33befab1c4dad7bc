// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the agent WebSocket at /ws?token=... (the app's
// baselib/agentsocket): ping answers and the CHATBOX commands.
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
        // data.contextId of a CHATBOX frame with the same cmd. Each request gets a fresh context.
        chatbox["RequestContextId"] = { connection, _ ->
            val contextId = "ctx_" + UUID.randomUUID().toString().replace("-", "")
            state.chatContexts[contextId] = connection.userId
            connection.send("CHATBOX", JsonObject().apply {
                addProperty("cmd", "RequestContextId")
                addProperty("contextId", contextId)
                addProperty("userId", connection.userId)
            })
        }
    }
}

package com.lorvoro.nook_client.baselib.agentsocket

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorvoro.nook_client.baselib.agentsocket.core.ConnectionManager
import com.lorvoro.nook_client.baselib.agentsocket.core.HeartbeatManager
import com.lorvoro.nook_client.baselib.agentsocket.core.MessageQueue
import com.lorvoro.nook_client.baselib.agentsocket.core.ReconnectManager
import com.lorvoro.nook_client.baselib.agentsocket.core.SessionRegistry
import com.lorvoro.nook_client.baselib.agentsocket.domain.ChatboxEvent
import com.lorvoro.nook_client.baselib.agentsocket.domain.ChatboxManager
import com.lorvoro.nook_client.baselib.agentsocket.domain.EmojiGenerationEvent
import com.lorvoro.nook_client.baselib.agentsocket.domain.EmojiGenerationHandler
import com.lorvoro.nook_client.baselib.agentsocket.domain.NotificationEvent
import com.lorvoro.nook_client.baselib.agentsocket.domain.NotificationHandler
import com.lorvoro.nook_client.baselib.agentsocket.models.ConnectionPhase
import com.lorvoro.nook_client.baselib.agentsocket.models.ConnectionState
import com.lorvoro.nook_client.baselib.agentsocket.models.WsMessage
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ChatMessageStatus
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ContentPart
import com.lorvoro.nook_client.baselib.agentsocket.protocol.EventCodec
import com.lorvoro.nook_client.baselib.agentsocket.protocol.EventRouter
import com.lorvoro.nook_client.baselib.agentsocket.support.AppLifecycleObserver
import com.lorvoro.nook_client.baselib.agentsocket.support.Logger
import com.lorvoro.nook_client.baselib.agentsocket.support.NetworkMonitor
import com.lorvoro.nook_client.baselib.agentsocket.transport.OkHttpWebSocketTransport
import com.lorvoro.nook_client.baselib.agentsocket.transport.WebSocketTransport
import com.lorvoro.nook_client.baselib.utils.LogUtil

import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * AgentWS SDK ── Facade entry point.
 *
 * The public class host apps interact with.  Internally wires together
 * the transport, codec, router, connection, heartbeat, reconnect,
 * message queue, session registry and network/lifecycle components.
 */
class AgentWebSocketClient private constructor(private val config: Config) {

    companion object {
        private const val LOG_UPLOAD_THROTTLE_MS = 30_000L
        /**
         * Foreground checks compare against this, independent of heartbeatIntervalMs.
         */
        private const val STALE_CONNECTION_THRESHOLD_MS = 30_000L
        private const val TAG = "AgentWS"

        /**
         * The constructor is private, so every client is built through this factory.
         */
        fun create(config: Config): AgentWebSocketClient =
            AgentWebSocketClient(config)
    }

    // ── Configuration ──────────────────────────────────────────────

    data class Config(
        /** Application context ‑ used by [NetworkMonitor]. */
        val context: Context,
        /** WebSocket base URL, e.g. "wss://ws.example/socket" */
        val baseUrl: String,
        /**
         * Provides the current auth token on every connection attempt.
         * Token may change between reconnects.
         */
        val tokenProvider: WsTokenProvider,
        /**
         * An external StateFlow that tracks login state.
         * When it emits true the SDK connects; when false it disconnects.
         * Pass null to manage login state manually via
         * [AgentWebSocketClient.connect] / [AgentWebSocketClient.disconnect].
         */
        val loginState: StateFlow<Boolean>? = null,
        /** Heartbeat ping interval, default 30 s. */
        val heartbeatIntervalMs: Long = 30_000L,
        /**
         * Maximum WebSocket reconnection attempts.
         * After this many consecutive failures the SDK marks the connection
         * as failed and stops retrying until re-enabled.
         */
        val maxReconnectRetries: Int = 8,
        /** Initial reconnect delay. Default 3 s. */
        val reconnectDelayMs: Long = 3_000L,
        /** Upper bound for the reconnect delay. Default 60 s. */
        val maxReconnectDelayMs: Long = 60_000L,
        /** Outbound message queue capacity. */
        val messageQueueSize: Int = 100,
        /** Set false if the host app manages its own network-connectivity monitor. */
        val enableNetworkMonitor: Boolean = true,
        /** Set false if the host app manages its own foreground/background detection. */
        val enableLifecycleObserver: Boolean = true,
        /** Enable SDK logging. */
        val debug: Boolean = false,
        /** Custom transport (default: OkHttpWebSocketTransport). */
        val transport: WebSocketTransport? = null
    )

    // ── Components ─────────────────────────────────────────────────

    private val exceptionHandler = object :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        /**
         * Uncaught exceptions from launched coroutines are only logged here and are not rethrown.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.e(TAG, "Uncaught coroutine exception: ${exception.message}", exception)
        }
    }
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings, so a crashing
     * callback doesn't stop the network or login collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)
    private val gson = Gson()

    /** Throttle log uploads to at most once per [LOG_UPLOAD_THROTTLE_MS]. */
    private val lastLogUploadTime = AtomicLong(0L)

    /**
     * The compare-and-set lets only one caller win when several threads pass the time check at
     * once, so one window gives one upload. For example, with the last upload at 100_000 ms, a
     * call at 120_000 is skipped and a call at 130_000 uploads. The first call always uploads,
     * because the clock is far past 0.
     */
    private fun throttledLogUpload() {
        val now = System.currentTimeMillis()
        val lastUpload = lastLogUploadTime.get()
        if (now - lastUpload >= LOG_UPLOAD_THROTTLE_MS &&
            lastLogUploadTime.compareAndSet(lastUpload, now)) {
            LogUtil.uploadLogFile()
        }
    }

    /**
     * This single Gson instance is shared by the codec, the chatbox manager and the notification
     * handler.
     */
    private val codec = EventCodec(gson)
    private val router = EventRouter()
    /**
     * With no custom transport configured, an OkHttpWebSocketTransport is created.
     */
    private val transport: WebSocketTransport = config.transport
        ?: OkHttpWebSocketTransport()
    private val messageQueue = MessageQueue(config.messageQueueSize)
    private val sessionRegistry = SessionRegistry()
    private val connectionManager = ConnectionManager(
        transport, codec, router, scope, messageQueue
    )
    private val heartbeatManager = HeartbeatManager(
        scope = scope,
        sendFn = { connectionManager.send(it) },
        intervalMs = config.heartbeatIntervalMs
    )
    private val reconnectManager = ReconnectManager(
        scope = scope,
        maxRetries = config.maxReconnectRetries,
        baseDelayMs = config.reconnectDelayMs,
        maxDelayMs = config.maxReconnectDelayMs
    )
    private val chatboxManager = ChatboxManager(
        sendFn = { connectionManager.send(it) },
        codec = codec,
        gson = gson
    )
    private val notificationHandler = NotificationHandler(gson)
    private val emojiGenerationHandler = EmojiGenerationHandler()
    /**
     * When disabled this stays null, and every networkMonitor?. call below is skipped.
     */
    private val networkMonitor: NetworkMonitor? = if (config.enableNetworkMonitor) {
        NetworkMonitor(config.context)
    } else null
    private val lifecycleObserver: AppLifecycleObserver? = if (config.enableLifecycleObserver) {
        AppLifecycleObserver()
    } else null

    /**
     * This init block must stay below every component property: properties initialize in
     * declaration order, and setupWiring() reads all of them.
     */
    init {
        // Logger is reached statically, so this flag is shared by every client instance and the
        // most recently created one decides it.
        Logger.enabled = config.debug
        Logger.i(TAG, "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        Logger.i(TAG, "║ AgentWebSocketClient initialized")
        Logger.i(TAG, "║ baseUrl=${config.baseUrl}")
        // Integer division drops the fraction, so 3_500 ms prints as "3s" and any value under 1000
        // ms prints as "0s".
        Logger.i(TAG, "║ heartbeat=${config.heartbeatIntervalMs / 1000}s, reconnect=${config.reconnectDelayMs / 1000}s x${config.maxReconnectRetries}")
        Logger.i(TAG, "║ networkMonitor=${config.enableNetworkMonitor}, lifecycle=${config.enableLifecycleObserver}")
        Logger.i(TAG, "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        setupWiring()
    }

    // ── Observability ─────────────────────────────────────────────

    /** Connection state — collect to update UI. */
    val connectionState: StateFlow<ConnectionState> get() = connectionManager.state

    // ── Generic event listener ───────────────────────────────────

    /** Raw stream of EVERY WebSocket message (any type).  Useful for
     *  debugging / follow / feed / subscribe-style message types. */
    val allMessages: SharedFlow<WsMessage> get() = connectionManager.messages

    // ── Chatbox API ────────────────────────────────────────────────

    /** Chatbox event stream. */
    val chatboxEvents: SharedFlow<ChatboxEvent> get() = chatboxManager.events

    /** Drain any chatbox messages buffered while no Activity was observing. */
    fun drainPendingChatboxMessages(): List<ChatboxEvent> = chatboxManager.drainPendingMessages()

    /**
     * Arm the chatbox pending-message buffer so frames arriving while no
     * Activity is collecting are stored and replayed via
     * [drainPendingChatboxMessages] when the Activity binds.
     */
    fun enablePendingChatboxBuffer() = chatboxManager.enablePendingBuffer()

    /** Overall chat lifecycle status. */
    val chatStatus: StateFlow<ChatMessageStatus> get() = chatboxManager.status

    /** True while waiting for a response. */
    val isWaitingResponse: StateFlow<Boolean> get() = chatboxManager.isWaitingResponse

    /** Current server-assigned context ID (may be null). */
    val contextId get() = chatboxManager.contextId

    /** Request a context ID for the given user. */
    fun requestContextId(userId: Long) {
        Logger.i(TAG, "API: requestContextId(userId=$userId)")
        chatboxManager.requestContextId(userId)
    }

    /** Discard the current context ID. */
    fun clearContextId() {
        Logger.i(TAG, "API: clearContextId()")
        chatboxManager.clearContextId()
    }

    /**
     * Send a chat message with the given content parts.
     *
     * @param messageId  Client-generated message ID (must be unique per message).
     * @param contentParts  One or more content parts (text, image, location, etc.).
     * @param userId     Staff/user ID.
     * @param metadataData Optional business payload.
     * @param visibility Whether the message is visible in chat history. Default true.
     */
    fun sendMessage(
        messageId: String,
        contentParts: List<ContentPart>,
        userId: String,
        mode: String? = null,
        metadataData: JsonObject? = null,
        visibility: Boolean = true,
        extraMetadata: JsonObject? = null
    ) {
        Logger.i(TAG, "API: sendMessage(messageId=$messageId, parts=${contentParts.size}, mode=$mode, hasMetadataData=${metadataData != null}, visibility=$visibility)")
        chatboxManager.initiateDialogue(
            messageId, contentParts, userId, mode, metadataData, visibility, extraMetadata
        )
    }

    /** Convenience overload: send a plain-text message. */
    fun sendTextMessage(messageId: String, text: String, userId: String) {
        // Only the first 30 characters of the text are logged.
        Logger.i(TAG, "API: sendTextMessage(messageId=$messageId, text=\"${text.take(30)}\")")
        // The defaults apply here: no mode, no metadata, visible in history.
        sendMessage(messageId, listOf(ContentPart("text", text)), userId)
    }

    /** Gracefully stop an ongoing dialogue.
     * @param messageId The client message ID of the in-flight request. */
    fun stopDialogue(messageId: String) {
        Logger.i(TAG, "API: stopDialogue(messageId=$messageId)")
        chatboxManager.stopDialogue(messageId)
    }

    /** Clean the conversation context. */
    fun cleanContext() {
        Logger.i(TAG, "API: cleanContext()")
        chatboxManager.cleanContext()
    }

    /** Request a specific card message by its unique ID. */
    fun getCardMessage(cardType: String, msgId: String) {
        Logger.i(TAG, "API: getCardMessage(cardType=$cardType, msgId=$msgId)")
        chatboxManager.getCardMessage(cardType, msgId)
    }

    /** Request chat history.
     *  @param cursor  pagination cursor — pass 0 for the first page. */
    fun getHistoryList(cursor: Int = 0, limit: Int = 10) {
        Logger.i(TAG, "API: getHistoryList(cursor=$cursor, limit=$limit)")
        chatboxManager.getHistoryList(cursor, limit)
    }

    /** Trigger a full data refresh from the server. */
    fun refreshData() {
        Logger.i(TAG, "API: refreshData()")
        chatboxManager.refreshData()
    }

    // ── Notification / Domain Events API ───────────────────────────

    /** Server-push business notification stream. */
    val notifications: SharedFlow<NotificationEvent> get() = notificationHandler.notifications

    /** Emoji generation event stream. */
    val emojiGenerationEvents: SharedFlow<EmojiGenerationEvent> get() = emojiGenerationHandler.events

    // ── Session Registry API ───────────────────────────────────────

    /** Attach a live-session owner (e.g. Activity). First attach triggers connection. */
    suspend fun attach(ownerId: String) {
        Logger.i(TAG, "API: attach(ownerId=$ownerId)")
        sessionRegistry.attach(ownerId)
    }

    /** Detach a live-session owner. The connection is kept open. */
    suspend fun detach(ownerId: String) {
        Logger.i(TAG, "API: detach(ownerId=$ownerId)")
        sessionRegistry.detach(ownerId)
    }

    // ── Connection Lifecycle API ───────────────────────────────────

    /**
     * Connect if a valid token exists.  Called automatically by loginState collection
     * or can be called imperatively (e.g. right after login screen dismissal).
     */
    suspend fun connectIfNeeded() {
        // A connected client returns early, before the token is read and before the network
        // monitor is started.
        if (connectionManager.isConnected) {
            Logger.d(TAG, "connectIfNeeded: already connected, skip")
            return
        }

        // A null or blank token ends the attempt without scheduling a retry; another trigger has
        // to call this again.
        val token = config.tokenProvider.getToken()
        if (token.isNullOrBlank()) {
            Logger.w(TAG, "connectIfNeeded: no token available, skip")
            return
        }

        Logger.i(TAG, "connectIfNeeded: token found, connecting...")
        connectionManager.connect(config.baseUrl, token)

        // Start network monitoring to detect recovery
        networkMonitor?.start()
    }

    /** Unconditional connect with an explicit token. */
    suspend fun connect(accessToken: String) {
        // Only the first 8 characters of the token reach the log.
        Logger.i(TAG, "API: connect(token=${accessToken.take(8)}...)")
        connectionManager.connect(config.baseUrl, accessToken)
        networkMonitor?.start()
    }

    /** Gracefully disconnect and cancel all timers. */
    suspend fun disconnect(reason: String = "Client disconnect") {
        Logger.i(TAG, "API: disconnect(reason=$reason)")
        // Reconnect is cancelled before the socket closes so a pending attempt cannot reopen it.
        // Every path that reconnects later calls reconnectManager.enable() first.
        reconnectManager.cancel()
        heartbeatManager.stop()
        connectionManager.disconnect(reason)
        // Every public disconnect, including logout and destroy(), drops the context ID, so a new
        // one has to be requested after reconnecting.
        chatboxManager.clearContextId()
    }

    /** True when the WebSocket is in the Connected phase. */
    val isConnected: Boolean get() = connectionManager.isConnected

    /** Clean up everything.  Call from Application.onTerminate or on app exit. */
    suspend fun destroy() {
        Logger.i(TAG, "API: destroy() ── shutting down SDK")
        disconnect("App destroyed")
        networkMonitor?.stop()
        lifecycleObserver?.unregister()
        sessionRegistry.clear()
        router.clear()
        Logger.i(TAG, "SDK destroyed")
        scope.cancel()
    }

    // ── Internal wiring ────────────────────────────────────────────

    private fun setupWiring() {
        // ── Router handlers ────────────────────────────────────────

        router.on("CHATBOX") { chatboxManager.handleMessage(it) }
        // These five message types all go to the same notification handler.
        listOf("SYSTEM_NOTICE", "NOTIFICATION", "LIKE_POST", "COMMENT_POST", "FOLLOW_USER")
            .forEach { router.on(it) { msg -> notificationHandler.handleMessage(msg) } }
        // This type is registered in lowercase, unlike the other type names.
        router.on("emoji_generation") { emojiGenerationHandler.handleMessage(it) }

        // ── Connection callbacks ───────────────────────────────────

        connectionManager.onSendWhileOffline = {
            // Trigger a connection so the queued message can be sent.
            scope.launch {
                // A send while offline re-enables reconnects, so a queued message can still go out
                // after the SDK gave up.
                Logger.i(TAG, "Send while offline ── triggering reconnect")
                throttledLogUpload()
                reconnectManager.enable()
                connectIfNeeded()
            }
        }
        // reset() clears the attempt count, so the next drop starts again from reconnectDelayMs
        // instead of a grown delay.
        connectionManager.onConnected = {
            Logger.i(TAG, "┌── onConnected: starting heartbeat")
            heartbeatManager.start()
            reconnectManager.reset()
            Logger.i(TAG, "└── Connection fully established")
            throttledLogUpload()
        }
        heartbeatManager.onConnectionDead = {
            // Force close, then schedule a reconnect
            scope.launch {
                Logger.e(TAG, "Heartbeat detected dead connection, forcing reconnect")
                throttledLogUpload()
                // This calls connectionManager.disconnect rather than this.disconnect(), so the
                // context ID survives the forced reconnect.
                connectionManager.disconnect("Heartbeat dead")
                // enable() comes before scheduling, so the retry still runs after an earlier
                // give-up or cancel().
                reconnectManager.enable()
                reconnectManager.scheduleReconnect()
            }
        }

        // The heartbeat stops at once. Whether to reconnect is decided by re-reading the token, so
        // a drop after logout (blank or null token) is not retried.
        connectionManager.onDisconnected = { reason ->
            Logger.w(TAG, "┌── onDisconnected: $reason")
            heartbeatManager.stop()
            throttledLogUpload()
            // Attempt reconnect if we have credentials
            scope.launch {
                val token = config.tokenProvider.getToken()
                if (!token.isNullOrBlank()) {
                    Logger.i(TAG, "└── Token available, scheduling reconnect...")
                    reconnectManager.scheduleReconnect()
                } else {
                    Logger.i(TAG, "└── No token, skipping reconnect")
                }
            }
        }
        // ── Reconnect callbacks ────────────────────────────────────

        reconnectManager.onReconnect = { attempt ->
            Logger.i(TAG, "Reconnect callback: attempt #$attempt")
            throttledLogUpload()
            connectionManager.markReconnecting(attempt)
            connectIfNeeded()
        }
        // This upload bypasses the 30 s throttle and does not update lastLogUploadTime.
        reconnectManager.onGiveUp = { attempts ->
            Logger.e(TAG, "Reconnect GAVE UP after $attempts attempts")
            LogUtil.uploadLogFile()  // 重连放弃时强制上传日志
            scope.launch { connectionManager.markFailed("Max reconnect retries reached") }
        }

        // ── Session registry callbacks ─────────────────────────────

        sessionRegistry.onShouldConnect = {
            Logger.d(TAG, "SessionRegistry: first owner attached, connectIfNeeded")
            connectIfNeeded()
        }
        sessionRegistry.onShouldDisconnect = {
            // The WebSocket stays open: notifications (follow, like, comment, system)
            // must remain active even when no owner is attached.
            Logger.d(TAG, "SessionRegistry: all owners detached, keeping connection for notifications")
        }

        // ── Network Monitor ────────────────────────────────────────

        networkMonitor?.let { monitor ->
            monitor.isAvailable.onEach { available ->
                if (available && connectionManager.state.value.phase == ConnectionPhase.Disconnected) {
                    // This fires only in the Disconnected phase; in any other phase a restored
                    // network triggers nothing here.
                    Logger.i(TAG, "Network RESTORED ── scheduling reconnect")
                    throttledLogUpload()
                    reconnectManager.enable()
                    reconnectManager.scheduleReconnect()
                } else if (!available) {
                    Logger.w(TAG, "Network LOST")
                    throttledLogUpload()
                }
            }.launchIn(scope)
        }

        // ── App Lifecycle Observer ─────────────────────────────────

        lifecycleObserver?.let { observer ->
            observer.onForeground = { backgroundDurationMs ->
                scope.launch {
                    // Three outcomes: not connected means reconnect; connected but in the
                    // background longer than 30_000 ms means close and reopen; otherwise only the
                    // heartbeat resumes. For example, 45_000 ms forces a reconnect and logs "45s",
                    // while exactly 30_000 ms does not count as stale.
                    if (!connectionManager.isConnected) {
                        Logger.i(TAG, "App FOREGROUND ── not connected, reconnecting")
                        reconnectManager.enable()
                        connectIfNeeded()
                    } else if (backgroundDurationMs > STALE_CONNECTION_THRESHOLD_MS) {
                        Logger.w(TAG, "App FOREGROUND ── background ${backgroundDurationMs / 1000}s > threshold, " +
                            "connection may be stale, forcing reconnect")
                        throttledLogUpload()
                        connectionManager.disconnect("Stale connection after background ${backgroundDurationMs / 1000}s")
                        reconnectManager.enable()
                        connectIfNeeded()
                    } else {
                        Logger.d(TAG, "App FOREGROUND ── connected, background ${backgroundDurationMs / 1000}s, restarting heartbeat")
                        heartbeatManager.start()
                    }
                }
            }
            // The socket stays open in the background, only without pings; the next foreground
            // decides whether it is still usable.
            observer.onBackground = {
                Logger.d(TAG, "App BACKGROUND ── stopping heartbeat to save battery")
                heartbeatManager.stop()
            }
            // Registration comes after both callbacks are assigned, so the first lifecycle event
            // already finds them set.
            observer.register()
            Logger.d(TAG, "AppLifecycleObserver registered")
        }

        // ── Login state driven connection ───────────────────────────

        config.loginState?.let { loginState ->
            loginState
                .onEach { loggedIn ->
                    if (loggedIn) {
                        // A StateFlow hands over its current value on collection, so this runs
                        // once right after construction. An initial false therefore calls
                        // disconnect() at startup.
                        Logger.i(TAG, "LoginState: LOGGED IN ── connecting")
                        // A logout (or the logged-out start) disabled reconnects; signing in allows them again.
                        reconnectManager.enable()
                        connectIfNeeded()
                    } else {
                        Logger.i(TAG, "LoginState: LOGGED OUT ── disconnecting")
                        disconnect("User logged out")
                    }
                }
                .launchIn(scope)
        }
    }
}

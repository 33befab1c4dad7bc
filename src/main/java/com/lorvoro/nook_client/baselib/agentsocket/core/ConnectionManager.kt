/*
 * Drives one WebSocket connection through phases published as a StateFlow, queueing outgoing text
 * while the transport is closed and replaying it on open. Transport callbacks become coroutines on
 * the given scope. Incoming frames pass through an unbounded channel to one consumer that logs,
 * decodes, emits and routes each one. connect, disconnect and reconnect share a mutex, while
 * markReconnecting, markFailed and the callback handlers write the state without it. A timeout
 * started by connect forces Disconnected if the phase is still Connecting when it fires.
 */
package com.lorvoro.nook_client.baselib.agentsocket.core

import com.lorvoro.nook_client.baselib.agentsocket.models.ConnectionPhase
import com.lorvoro.nook_client.baselib.agentsocket.models.ConnectionState
import com.lorvoro.nook_client.baselib.agentsocket.models.WsMessage
import com.lorvoro.nook_client.baselib.agentsocket.protocol.EventCodec
import com.lorvoro.nook_client.baselib.agentsocket.protocol.EventRouter
import com.lorvoro.nook_client.baselib.agentsocket.support.Logger
import com.lorvoro.nook_client.baselib.agentsocket.transport.TransportListener
import com.lorvoro.nook_client.baselib.agentsocket.transport.WebSocketTransport
import com.lorvoro.nook_client.baselib.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConnectionManager(
    private val transport: WebSocketTransport,
    private val codec: EventCodec,
    private val router: EventRouter,
    private val scope: CoroutineScope,
    private val messageQueue: MessageQueue = MessageQueue(),
    private val connectTimeoutMs: Long = DEFAULT_CONNECT_TIMEOUT_MS
) {
    companion object {
        private const val TAG = "Connection"
        private const val TAG_FILE_CHATBOX = "WS-CHATBOX"
        private const val TAG_FILE_FAILURE = "WS-FAILURE"
        /**
         * The timeout log prints connectTimeoutMs / 1000 with integer division, so the default
         * 20_000 shows as 20s.
         */
        private const val DEFAULT_CONNECT_TIMEOUT_MS = 20_000L
    }

    /**
     * Only connect, disconnect and reconnect take this lock; transport handlers and the mark
     * methods change _state outside it.
     */
    private val mutex = Mutex()
    private val _state = MutableStateFlow(ConnectionState(ConnectionPhase.Idle))
    /**
     * At most one timeout is pending: startConnectTimeout cancels the previous job, and handleOpen
     * cancels and clears it.
     */
    private var connectTimeoutJob: Job? = null
    var onConnected: (() -> Unit)? = null
    var onDisconnected: ((String?) -> Unit)? = null
    /**
     * Invoked on every sendRaw made while the transport is not open, after the text has been
     * queued.
     */
    var onSendWhileOffline: (() -> Unit)? = null

    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * With the default overflow policy, emit suspends once 64 items wait for a slow subscriber,
     * which also stalls the frame loop and routing. With no subscribers, emitted messages are not
     * kept.
     */
    private val _messages = MutableSharedFlow<WsMessage>(extraBufferCapacity = 64)
    val messages: SharedFlow<WsMessage> = _messages.asSharedFlow()
    /**
     * Unlimited capacity means trySend in onMessage never fails for lack of room; frames pile up
     * here if handling is slow.
     */
    private val incomingMessageChannel = Channel<String>(capacity = Channel.UNLIMITED)

    /**
     * Set by connect and reused unchanged by reconnect.
     */
    private var wsUrl: String = ""

    init {
        // Incoming frames are handled one at a time, in arrival order
        scope.launch {
            // The loop ends only if the channel is closed, which nothing here does, so it runs for
            // the scope's lifetime.
            for (frame in incomingMessageChannel) {
                handleMessage(frame)
            }
        }
        transport.setListener(object : TransportListener {
            override fun onOpen() {
                // Open, close and failure each launch their own coroutine, so their relative order
                // depends on the scope's dispatcher, unlike frames, which keep their order through
                // the channel.
                scope.launch { handleOpen() }
            }

            override fun onMessage(text: String) {
                incomingMessageChannel.trySend(text)
            }

            override fun onClosing(code: Int, reason: String) {
                Logger.d(TAG, "Transport closing: code=$code, reason=$reason")
            }

            override fun onClosed(code: Int, reason: String) {
                scope.launch { handleClosed(code, reason) }
            }

            override fun onFailure(t: Throwable) {
                scope.launch { handleFailure(t) }
            }
        })
    }

    suspend fun connect(baseUrl: String, accessToken: String) {
        mutex.withLock {
            // Idle, Disconnected, Reconnecting and Failed all fall through and start a new
            // connection attempt.
            if (_state.value.phase == ConnectionPhase.Connected || _state.value.phase == ConnectionPhase.Connecting) {
                Logger.d(TAG, "Already ${_state.value.phase}, skip connect")
                return
            }
            // The token travels in the query string; the log line below prints only baseUrl.
            wsUrl = "$baseUrl/ws?token=$accessToken"
            Logger.i(TAG, "┌── Connect requested, baseUrl=$baseUrl")
            // Connecting is set before opening, so the timeout check and the close and failure
            // filters see it.
            transition(ConnectionPhase.Connecting)
            transport.connect(wsUrl)
            startConnectTimeout()
        }
    }

    suspend fun disconnect(reason: String = "Client disconnect") {
        mutex.withLock {
            Logger.i(TAG, "┌── Disconnect requested: $reason")
            // Disconnected is set before close, so the resulting onClosed or onFailure is filtered
            // out and onDisconnected is not invoked for a client-requested disconnect. A pending
            // timeout also finds a phase other than Connecting and does nothing.
            transition(ConnectionPhase.Disconnected, reason)
            transport.close(1000, reason)
            val dropped = messageQueue.size()
            // Dropped messages are not replayed on the next open.
            messageQueue.clear()
            if (dropped > 0) Logger.d(TAG, "└── Cleared $dropped queued messages")
        }
    }

    fun send(message: WsMessage): Boolean {
        val raw = codec.encode(message)
        // Pings are sent without logging.
        if (message.businessType != "ping") {
            Logger.i(TAG, "┌── RAW SEND ──────────────────────────")
            // Long payloads are logged in 800-character chunks: 1900 characters give chunks [1]
            // 0–800, [2] 800–1600 and [3] 1600–1900.
            val maxLen = 800
            if (raw.length <= maxLen) {
                Logger.i(TAG, "│ $raw")
            } else {
                var offset = 0
                var chunk = 1
                while (offset < raw.length) {
                    val end = minOf(offset + maxLen, raw.length)
                    Logger.i(TAG, "│ [$chunk] ${raw.substring(offset, end)}")
                    offset = end
                    chunk++
                }
            }
            Logger.i(TAG, "└──────────────────────────────────────")
        }
        return sendRaw(raw)
    }

    fun sendRaw(text: String): Boolean {
        // The check uses transport.isOpen, not the published phase, so a send can still be queued
        // while the phase is Connected.
        if (!transport.isOpen) {
            messageQueue.enqueue(text)
            Logger.w(TAG, "Not connected, message enqueued (queue size: ${messageQueue.size()}), triggering reconnect...")
            onSendWhileOffline?.invoke()
            return false
        }
        // A refused send is not queued; the caller only gets false.
        val sent = transport.send(text)
        if (!sent) {
            Logger.e(TAG, "sendRaw FAILED: transport.send returned false (${text.take(100)})")
        }
        return sent
    }

    val isConnected: Boolean get() = _state.value.isConnected

    suspend fun reconnect() {
        mutex.withLock {
            Logger.i(TAG, "┌── Reconnect requested")
            // Moving to Reconnecting increments retryCount, and the onClosed from the close below
            // is then ignored by handleClosed. No timeout job is started here.
            transition(ConnectionPhase.Reconnecting)
            transport.close(1000, "Reconnecting")
            transport.connect(wsUrl)
        }
    }

    fun currentRetryCount(): Int = _state.value.retryCount

    suspend fun markReconnecting(retryCount: Int) {
        // Sets retryCount directly instead of through transition, so the given count replaces the
        // incremented one and the reason is cleared.
        _state.value = ConnectionState(phase = ConnectionPhase.Reconnecting, retryCount = retryCount)
        Logger.d(TAG, "Marked reconnecting, retryCount=$retryCount")
    }

    suspend fun markFailed(reason: String) {
        Logger.e(TAG, "┌── Connection FAILED: $reason")
        // Failed is filtered by handleFailure but not by handleClosed, so a later close still
        // moves Failed to Disconnected and invokes onDisconnected.
        transition(ConnectionPhase.Failed, reason)
        onDisconnected?.invoke(reason)
    }

    private suspend fun handleOpen() {
        // Cancelled first so the timeout cannot fire after the connection is up.
        connectTimeoutJob?.cancel()
        connectTimeoutJob = null
        transition(ConnectionPhase.Connected)
        // Queued text goes straight to transport.send rather than sendRaw, so a failed item is
        // counted and dropped, not queued again.
        val queued = messageQueue.flush()
        if (queued.isNotEmpty()) {
            Logger.i(TAG, "├── Flushing ${queued.size} queued messages...")
            var failed = 0
            queued.forEachIndexed { idx, msg ->
                val sent = transport.send(msg)
                if (sent) {
                    Logger.d(TAG, "│   Flushed message ${idx + 1}/${queued.size}")
                } else {
                    failed++
                    Logger.e(TAG, "│   Flush FAILED for message ${idx + 1}/${queued.size}")
                }
            }
            if (failed > 0) {
                Logger.e(TAG, "├── Flush complete, $failed/${queued.size} messages FAILED")
            } else {
                Logger.i(TAG, "├── Flush complete")
            }
        }
        Logger.i(TAG, "└── Connection ready, invoking onConnected")
        // Invoked after the flush, so queued messages go out before anything the callback sends.
        onConnected?.invoke()
    }

    private suspend fun handleMessage(text: String) {
        // Pings are recognised by an exact substring of the raw text; a frame with spaces around
        // the colon would still be logged.
        if (!text.contains("\"businessType\":\"ping\"")) {
            Logger.i(TAG, "┌── RAW RECEIVED ──────────────────────")
            val maxLen = 800
            if (text.length <= maxLen) {
                Logger.i(TAG, "│ $text")
            } else {
                var offset = 0
                var chunk = 1
                while (offset < text.length) {
                    val end = minOf(offset + maxLen, text.length)
                    Logger.i(TAG, "│ [$chunk] ${text.substring(offset, end)}")
                    offset = end
                    chunk++
                }
            }
            Logger.i(TAG, "└──────────────────────────────────────")
        }
        try {
            // Frames that fail to decode are dropped after a warning.
            val message = codec.decode(text) ?: run {
                Logger.w(TAG, "Failed to decode message: ${text.take(100)}")
                return
            }
            // Welcome frames are consumed here and are neither emitted nor routed.
            if (message.businessType == "welcome") {
                Logger.i(TAG, "Received welcome message from server")
                return
            }
            if (message.businessType != "ping") {
                Logger.d(TAG, "Routing message: businessType=${message.businessType}")
            }
            if (message.businessType == "CHATBOX") {
                LogUtil.i(TAG_FILE_CHATBOX, text)
            }
            // Subscribers of messages get each message before the router handles it.
            _messages.emit(message)
            router.route(message)
        } catch (e: Exception) {
            Logger.e(TAG, "Error processing message: ${e.message}, raw=${text.take(200)}", e)
        }
    }

    private suspend fun handleClosed(code: Int, reason: String) {
        Logger.w(TAG, "Connection closed: code=$code, reason=$reason, currentPhase=${_state.value.phase}")
        // Only closes that arrive while Disconnected or Reconnecting are ignored; any other phase,
        // including Failed, leads to onDisconnected.
        if (_state.value.phase != ConnectionPhase.Disconnected && _state.value.phase != ConnectionPhase.Reconnecting) {
            transition(ConnectionPhase.Disconnected, reason)
            onDisconnected?.invoke(reason)
        }
    }

    private suspend fun handleFailure(t: Throwable) {
        Logger.e(TAG, "Connection failure: ${t.message}, currentPhase=${_state.value.phase}", t)
        LogUtil.e(TAG_FILE_FAILURE, "Connection failure: ${t.message}, phase=${_state.value.phase}", t)
        // Reconnecting, Disconnected and Failed are filtered here. A failure that arrives after
        // disconnect(), a timeout or markFailed does not invoke onDisconnected again.
        val phase = _state.value.phase
        if (phase != ConnectionPhase.Reconnecting && phase != ConnectionPhase.Disconnected && phase != ConnectionPhase.Failed) {
            transition(ConnectionPhase.Disconnected, t.message)
            onDisconnected?.invoke(t.message)
        }
    }
    private fun startConnectTimeout() {
        connectTimeoutJob?.cancel()
        // The job runs on the shared scope and is not tied to the mutex held by connect.
        connectTimeoutJob = scope.launch {
            delay(connectTimeoutMs)
            // If handleOpen, reconnect or a close already changed the phase, the timeout does
            // nothing.
            if (_state.value.phase == ConnectionPhase.Connecting) {
                Logger.e(TAG, "Connect TIMEOUT after ${connectTimeoutMs / 1000}s, forcing disconnect")
                LogUtil.e(TAG_FILE_FAILURE, "Connect TIMEOUT after ${connectTimeoutMs / 1000}s")
                // Close comes before the transition, so the resulting onClosed is ignored when it
                // finds Disconnected. If that callback runs before the transition, onDisconnected
                // can be invoked twice.
                transport.close(1000, "Connect timeout")
                transition(ConnectionPhase.Disconnected, "Connect timeout")
                onDisconnected?.invoke("Connect timeout")
            }
        }
    }

    private fun transition(phase: ConnectionPhase, reason: String? = null) {
        val old = _state.value
        // Only Reconnecting increments retryCount; any other phase resets it. Two reconnect calls
        // give 1, then 2, and a later Connected gives 0.
        val newRetryCount = when (phase) {
            ConnectionPhase.Reconnecting -> old.retryCount + 1
            else -> 0
        }
        _state.value = ConnectionState(phase = phase, reason = reason, retryCount = newRetryCount)
        Logger.i(TAG, "State: ${old.phase} ──► $phase ${reason?.let { "($it)" } ?: ""}")
    }
}

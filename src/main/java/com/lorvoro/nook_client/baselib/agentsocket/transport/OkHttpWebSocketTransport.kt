/*
 * Keeps at most one OkHttp WebSocket at a time, forwards its events to a single TransportListener
 * and tracks whether it is open. connect() first tears down any previous socket, then builds the
 * upgrade request with the given headers and stores the new socket. The connected flag is driven
 * by the socket callbacks and by close(). send() writes through whichever socket is currently
 * stored. Failures of the current socket are also written to the file log, and that log is
 * uploaded; failures from sockets that have already been released are ignored.
 */
package com.lorvoro.nook_client.baselib.agentsocket.transport

import com.lorvoro.nook_client.baselib.agentsocket.support.Logger
import com.lorvoro.nook_client.baselib.utils.LogUtil
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * OkHttp-based implementation of WebSocketTransport.
 */
class OkHttpWebSocketTransport(
    private val client: OkHttpClient = createDefaultClient()
) : WebSocketTransport {

    companion object {
        private const val TAG = "Transport"
        private const val TAG_FILE_FAILURE = "WS-FAILURE"

        /**
         * Pinging every 30 s keeps the idle connection checked, and a read timeout of 0 disables
         * read timeouts, so long quiet periods don't drop the socket.
         */
        private fun createDefaultClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MINUTES) // Long-lived connection
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()
        }
    }

    /**
     * Holds the current socket, or null before connect and after close; onFailure compares against
     * it by identity to filter out stale sockets.
     */
    private val webSocket: AtomicReference<WebSocket?> = AtomicReference(null)
    /**
     * Set true only in onOpen; set false by onClosed, by a current-socket failure and by close().
     */
    private val connected = AtomicBoolean(false)
    private var listener: TransportListener? = null

    override fun connect(url: String, headers: Map<String, String>) {
        // Detaching the old socket here leaves the reference null until the new one is stored, so
        // the old socket's cancellation failure is ignored.
        close() // Close any existing connection

        // Mask token in log for security
        val safeUrl = url.replace(Regex("token=[^&]+"), "token=***")
        Logger.i(TAG, ">>> Connecting to: $safeUrl")

        val requestBuilder = Request.Builder().url(url)
        headers.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }
        val request = requestBuilder.build()

        val wsListener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected.set(true)
                Logger.i(TAG, "<<< WebSocket OPENED (code=${response.code})")
                listener?.onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Logger.d(TAG, "<<< Received (${text.length} chars): ${text.take(200)}")
                listener?.onMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Logger.w(TAG, "<<< WebSocket CLOSING: code=$code, reason=$reason")
                // Answering the server's close completes it, so onClosed follows (and the reconnect).
                webSocket.close(1000, null)
                listener?.onClosing(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                connected.set(false)
                Logger.w(TAG, "<<< WebSocket CLOSED: code=$code, reason=$reason")
                listener?.onClosed(code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A socket that close() released fails too once cancelled; while no new socket
                // is held yet, that failure must not be reported as the current one's.
                val current = this@OkHttpWebSocketTransport.webSocket.get()
                if (current !== webSocket) {
                    Logger.w(TAG, "<<< Ignoring FAILURE from replaced WebSocket: ${t.message}")
                    return
                }
                connected.set(false)
                Logger.e(TAG, "<<< WebSocket FAILURE: ${t.message}, response=${response?.code}", t)
                // 同时输出到 LogUtil 文件日志
                LogUtil.e(TAG_FILE_FAILURE, "WebSocket FAILURE: ${t.message}, response=${response?.code}", t)
                LogUtil.uploadLogFile()
                listener?.onFailure(t)
            }
        }

        // newWebSocket returns at once; onOpen or onFailure arrives later on OkHttp's thread.
        this.webSocket.set(client.newWebSocket(request, wsListener))
    }

    override fun send(text: String): Boolean {
        val ws = webSocket.get()
        if (ws == null) {
            Logger.w(TAG, ">>> Send FAILED: WebSocket is null")
            return false
        }
        // OkHttp returns false when the socket is closing or closed, or when its outgoing buffer
        // is full.
        val sent = ws.send(text)
        if (sent) {
            Logger.d(TAG, ">>> Sent (${text.length} chars): ${text.take(200)}")
        } else {
            Logger.e(TAG, ">>> Send FAILED: OkHttp send returned false")
            LogUtil.uploadLogFile()
        }
        return sent
    }

    override fun close(code: Int, reason: String) {
        // The flag is cleared before the socket is detached, so isOpen reports false straight
        // away.
        connected.getAndSet(false)
        val ws = webSocket.getAndSet(null)
        if (ws != null) {
            Logger.i(TAG, ">>> Closing WebSocket: code=$code, reason=$reason")
            try {
                ws.close(code, reason)
            } catch (e: Exception) {
                // Ignore close errors
            }
            // Also cancel to ensure the connection is terminated immediately
            ws.cancel()
        }
    }

    /**
     * Only one listener is kept, and setting a new one replaces the previous one.
     */
    override fun setListener(listener: TransportListener) {
        this.listener = listener
    }

    override val isOpen: Boolean
        get() = connected.get()
}

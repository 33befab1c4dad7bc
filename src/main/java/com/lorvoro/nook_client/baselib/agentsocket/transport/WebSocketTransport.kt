package com.lorvoro.nook_client.baselib.agentsocket.transport

/**
 * Internal WebSocket transport abstraction.
 */
interface WebSocketTransport {
    /**
     * Connect to the WebSocket server.
     *
     * @param url WebSocket URL
     * @param headers HTTP headers to include in the upgrade request
     */
    fun connect(url: String, headers: Map<String, String> = emptyMap())

    /**
     * Send text data.
     *
     * @param text Text to send
     * @return true if the message was queued for sending
     */
    fun send(text: String): Boolean

    /**
     * Close the connection.
     *
     * @param code Close code
     * @param reason Close reason
     */
    fun close(code: Int = 1000, reason: String = "Normal closure")

    /**
     * Set the listener for transport events.
     *
     * @param listener TransportListener
     */
    fun setListener(listener: TransportListener)

    /**
     * Whether the connection is currently open.
     */
    val isOpen: Boolean
}

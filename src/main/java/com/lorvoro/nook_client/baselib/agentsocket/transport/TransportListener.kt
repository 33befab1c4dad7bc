package com.lorvoro.nook_client.baselib.agentsocket.transport

/**
 * Listener for WebSocket transport events.
 */
interface TransportListener {
    /**
     * Called when WebSocket connection is opened.
     */
    fun onOpen()

    /**
     * Called when a message is received.
     * @param text Raw JSON message text
     */
    fun onMessage(text: String)

    /**
     * Called when WebSocket connection is closing.
     * @param code Close code
     * @param reason Close reason
     */
    fun onClosing(code: Int, reason: String)

    /**
     * Called when WebSocket connection is closed.
     * @param code Close code
     * @param reason Close reason
     */
    fun onClosed(code: Int, reason: String)

    /**
     * Called when a connection failure occurs.
     * @param t Throwable cause
     */
    fun onFailure(t: Throwable)
}

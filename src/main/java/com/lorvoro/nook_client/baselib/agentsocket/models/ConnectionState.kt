/*
 * Snapshot of the connection phase with an optional reason and retry count; Disconnected and
 * Failed both count as terminal.
 */
package com.lorvoro.nook_client.baselib.agentsocket.models

data class ConnectionState(
    val phase: ConnectionPhase,
    val reason: String? = null,
    val retryCount: Int = 0,
) {
    val isConnected get() = phase == ConnectionPhase.Connected
    val isTerminal get() = phase == ConnectionPhase.Failed || phase == ConnectionPhase.Disconnected
}

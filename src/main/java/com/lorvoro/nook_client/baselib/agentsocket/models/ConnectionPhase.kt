/*
 * Lifecycle stages a socket connection reports, from Idle through Failed.
 */
package com.lorvoro.nook_client.baselib.agentsocket.models

enum class ConnectionPhase { Idle, Connecting, Connected, Reconnecting, Disconnected, Failed }

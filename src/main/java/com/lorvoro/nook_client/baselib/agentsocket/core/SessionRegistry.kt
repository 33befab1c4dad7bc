/*
 * Reference-counts users of a shared connection, keeping owner IDs and in-flight request IDs in
 * two sets guarded by one mutex. Connect fires when the owner set goes from empty to non-empty.
 * Disconnect fires when a detach or untrack leaves both sets empty. Callbacks run while the mutex
 * is held, and kotlinx Mutex is not reentrant, so a callback that calls back into this registry
 * suspends forever.
 */
package com.lorvoro.nook_client.baselib.agentsocket.core

import com.lorvoro.nook_client.baselib.agentsocket.support.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tracks which delegations (owners) and active requests are using the connection.
 * When the first owner attaches → connect.
 * When owners and activeRequests are both empty → disconnect check.
 */
class SessionRegistry {
    private val mutex = Mutex()
    /**
     * These are sets, so attaching the same ID twice counts once, and a single detach removes it.
     */
    private val owners = mutableSetOf<String>()
    private val activeRequests = mutableSetOf<String>()

    var onShouldDisconnect: (suspend () -> Unit)? = null
    var onShouldConnect: (suspend () -> Unit)? = null

    suspend fun attach(ownerId: String) = mutex.withLock {
        // Checked before the add so a duplicate or second owner does not reconnect; with owners
        // {a}, attach(b) fires nothing.
        val wasEmpty = owners.isEmpty()
        owners.add(ownerId)
        Logger.i(TAG, "Attached: $ownerId (owners=${owners.size}: $owners)")
        if (wasEmpty) {
            Logger.i(TAG, "First owner attached, triggering connect")
            onShouldConnect?.invoke()
        }
    }

    suspend fun detach(ownerId: String) = mutex.withLock {
        owners.remove(ownerId)
        Logger.i(TAG, "Detached: $ownerId (owners=${owners.size}: $owners, activeRequests=${activeRequests.size})")
        // Active requests keep the connection alive after the last owner leaves, and
        // untrackRequest repeats this check.
        if (owners.isEmpty() && activeRequests.isEmpty()) {
            Logger.i(TAG, "No owners or active requests, triggering disconnect check")
            onShouldDisconnect?.invoke()
        }
    }

    /**
     * Tracking a request never triggers connect, even with no owners.
     */
    suspend fun trackRequest(requestId: String) = mutex.withLock {
        activeRequests.add(requestId)
        Logger.d(TAG, "Track request: $requestId (active=${activeRequests.size})")
    }

    suspend fun untrackRequest(requestId: String) = mutex.withLock {
        activeRequests.remove(requestId)
        Logger.d(TAG, "Untrack request: $requestId (active=${activeRequests.size})")
        if (owners.isEmpty() && activeRequests.isEmpty()) {
            onShouldDisconnect?.invoke()
        }
    }

    suspend fun hasOwners(): Boolean = mutex.withLock { owners.isNotEmpty() }

    suspend fun hasActiveRequests(): Boolean = mutex.withLock { activeRequests.isNotEmpty() }

    /**
     * Empties both sets without firing either callback.
     */
    suspend fun clear() = mutex.withLock {
        Logger.d(TAG, "Clear all (owners=${owners.size}, activeRequests=${activeRequests.size})")
        owners.clear()
        activeRequests.clear()
    }

    companion object {
        private const val TAG = "Session"
    }
}

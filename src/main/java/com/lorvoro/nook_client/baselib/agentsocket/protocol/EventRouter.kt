package com.lorvoro.nook_client.baselib.agentsocket.protocol

import com.lorvoro.nook_client.baselib.agentsocket.models.WsMessage
import com.lorvoro.nook_client.baselib.agentsocket.support.Logger

/**
 * Router for dispatching WsMessage to appropriate handlers.
 */
class EventRouter {

    companion object {
        private const val TAG = "Router"
    }

    /**
     * Several handlers may share one businessType; they run in registration order.
     */
    private val handlers = mutableMapOf<String, MutableList<(WsMessage) -> Unit>>()
    private var defaultHandler: ((WsMessage) -> Unit)? = null

    /**
     * Register a handler for a specific businessType.
     *
     * @param businessType businessType value
     * @param handler Callback to be invoked when a message with this businessType is received
     */
    fun on(businessType: String, handler: (WsMessage) -> Unit) {
        // Registering the same handler twice makes it run twice per message.
        handlers.getOrPut(businessType) { mutableListOf() }.add(handler)
        Logger.d(TAG, "Registered handler for: $businessType")
    }

    /**
     * Unregister handlers for a specific businessType.
     *
     * @param businessType businessType value
     */
    fun off(businessType: String) {
        // Removes every handler for this type at once; a single handler cannot be removed alone.
        handlers.remove(businessType)
        Logger.d(TAG, "Unregistered handler for: $businessType")
    }

    /**
     * Register a default handler for unmatched messages.
     *
     * @param handler Callback for unmatched messages
     */
    fun onDefault(handler: (WsMessage) -> Unit) {
        // Only one default exists; a later call replaces the earlier one.
        defaultHandler = handler
    }

    /**
     * Dispatch a message to the appropriate handler.
     *
     * @param message The WsMessage to route
     */
    fun route(message: WsMessage) {
        val handlerList = handlers[message.businessType]

        // The default handler runs only when no typed handler is registered, not in addition to
        // them, and its exceptions are not caught.
        if (handlerList.isNullOrEmpty()) {
            Logger.w(TAG, "No handler for businessType: ${message.businessType}")
            defaultHandler?.invoke(message)
        } else {
            for (handler in handlerList) {
                // Each handler is isolated so one throwing handler does not stop the rest.
                try {
                    handler(message)
                } catch (e: Exception) {
                    Logger.e(TAG, "Handler error for businessType=${message.businessType}: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Clear all registered handlers.
     */
    fun clear() {
        // Counts businessTypes, not individual handlers.
        val count = handlers.size
        handlers.clear()
        defaultHandler = null
        Logger.d(TAG, "Cleared $count route handlers")
    }
}

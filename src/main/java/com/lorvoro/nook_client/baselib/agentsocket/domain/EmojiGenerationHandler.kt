/*
 * Turns emoji generation socket messages into EmojiGenerationEvent values on a shared flow.
 * handleMessage reads status and image URL from the message data, logs the outcome, and emits one
 * event for each message whose data is non-null.
 */
package com.lorvoro.nook_client.baselib.agentsocket.domain

import com.lorvoro.nook_client.baselib.agentsocket.models.WsMessage
import com.lorvoro.nook_client.baselib.agentsocket.support.Logger

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EmojiGenerationHandler {
    companion object { private const val TAG = "EmojiGen" }

    /**
     * There is no replay, so collectors only see events emitted after they subscribe; the 8 extra
     * slots absorb bursts for slow collectors.
     */
    private val _events = MutableSharedFlow<EmojiGenerationEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<EmojiGenerationEvent> = _events.asSharedFlow()

    fun handleMessage(message: WsMessage) {
        val data = message.data ?: run {
            Logger.w(TAG, "<<< emoji_generation with null data")
            return
        }

        // A missing status becomes "unknown", which logs as a failure and makes both isSuccess and
        // isAuditFailed false on the emitted event.
        val status = data.get("status")?.asString ?: "unknown"
        val generatedImageUrl = data.get("generatedImageUrl")?.asString

        when (status) {
            "success" -> Logger.i(TAG, "<<< Emoji generation SUCCESS, url=${generatedImageUrl?.take(60)}")
            "original_image_audit_failed" -> Logger.w(TAG, "<<< Emoji generation AUDIT FAILED")
            else -> Logger.w(TAG, "<<< Emoji generation FAILED: status=$status")
        }

        // tryEmit never suspends: it returns false and the event is lost when slow collectors hold
        // all 8 buffer slots, and with no collectors the event goes nowhere.
        _events.tryEmit(EmojiGenerationEvent(status = status, generatedImageUrl = generatedImageUrl))
    }
}

package com.lorvoro.nook_client.baselib.agentsocket.domain

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvoro.nook_client.baselib.agentsocket.models.WsMessage
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ChatMessageStatus
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ContentPart
import com.lorvoro.nook_client.baselib.agentsocket.protocol.EventCodec
import com.lorvoro.nook_client.baselib.agentsocket.support.Logger
import com.lorvoro.nook_client.baselib.utils.LogUtil
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Chatbox IM domain manager.
 *
 * Handles all chatbox commands (dialogue, context, cards) and incoming
 * chatbox event streams (agent replies, status updates, errors).
 *
 * ## Message Buffer
 *
 * [events] is a hot [SharedFlow] — events emitted before a collector starts
 * are **lost**.  However, history data ([ChatboxEvent.ContextIdReceived], [ChatboxEvent.HistoryList])
 * must not be lost.  Callers that depend on those events
 * should use [drainPendingMessages] + [enablePendingBuffer] to replay them
 * on the first collection, then rely on live-only streaming afterwards.
 */
class ChatboxManager(
    private val sendFn: (WsMessage) -> Boolean,
    private val codec: EventCodec,
    private val gson: Gson = Gson()
) {
    companion object {
        private const val TAG = "Chatbox"
        /**
         * Server error events are also written under this tag through LogUtil.
         */
        private const val TAG_FILE_ERROR = "WS-CHATBOX-ERROR"
    }

    // Chatbox session state (not shared with other domains)
    /** Unique conversation ID returned by server */
    var contextId: String? = null
        /**
         * Written on a RequestContextId response, an "init" event or a full message, and cleared
         * by cleanContext and clearContextId.
         */
        private set

    /** Cached userId for re-requesting contextId when needed */
    private var _userId: Long? = null

    /** True while a RequestContextId is in flight (prevents duplicate requests) */
    private var _pendingContextIdRequest: Boolean = false

    /** Hold message payload if a message was sent before contextId returned */
    private var holdToSendMsg: JsonObject? = null

    // Message status — single source of truth for the current AI-reply lifecycle.
    private val _status = MutableStateFlow(ChatMessageStatus.Normal)
    val status: StateFlow<ChatMessageStatus> = _status.asStateFlow()

    // Event stream
    private val _events = MutableSharedFlow<ChatboxEvent>(replay = 0, extraBufferCapacity = 64)
    /**
     * Live events only. Late collectors get history through drainPendingMessages.
     */
    val events: SharedFlow<ChatboxEvent> = _events.asSharedFlow()

    /**
     * True while an AI reply stream is in progress.
     */
    private val _isWaitingResponse = MutableStateFlow(false)
    /**
     * Set true when a dialogue is sent and false only on an "error" or "message" event.
     */
    val isWaitingResponse: StateFlow<Boolean> = _isWaitingResponse.asStateFlow()

    /** Events stored for replay to a later collector via [drainPendingMessages]. */
    private val _pendingMessages = mutableListOf<ChatboxEvent>()
    @Volatile private var _bufferingEnabled = true

    /**
     * Emit [event] and, if buffering is enabled, also store it so it can be
     * replayed to a later collector via [drainPendingMessages].
     */
    private fun emitAndBuffer(event: ChatboxEvent) {
        // With replay 0, tryEmit drops the event when nobody is collecting, and it returns false
        // and drops it when collectors exist but all 64 extra buffer slots are full. The pending
        // list below is the only copy that survives either case.
        _events.tryEmit(event)
        synchronized(_pendingMessages) {
            if (_bufferingEnabled) {
                _pendingMessages.add(event)
            }
        }
    }

    /**
     * Drain all pending (buffered) events accumulated while no collector was
     * active.  Switches off buffering so subsequent events are only available
     * through the live [events] flow.  Call this from the *first* active
     * collector to avoid duplicating history events.
     */
    fun drainPendingMessages(): List<ChatboxEvent> {
        synchronized(_pendingMessages) {
            // The flag is switched off under the same lock as the snapshot, so an event in
            // emitAndBuffer lands either in this snapshot or only in the live flow, never in a
            // list that was just cleared.
            _bufferingEnabled = false
            // The list is copied before clear(), so the returned list keeps the events.
            val snapshot = _pendingMessages.toList()
            _pendingMessages.clear()
            return snapshot
        }
    }

    /**
     * Re-enable event buffering so that events emitted before the next
     * first collector attaches are not lost.
     */
    fun enablePendingBuffer() {
        synchronized(_pendingMessages) {
            // The list was emptied by the last drain, so buffering restarts from an empty list.
            _bufferingEnabled = true
        }
    }

    // ==================== Commands ====================

    /**
     * Request a new contextId from the server.
     * Response arrives asynchronously via [ChatboxEvent.ContextIdReceived].
     *
     * Deduplicated: skips if contextId already exists or a request is in flight.
     */
    fun requestContextId(userId: Long) {
        // The userId is cached before the early returns, so initiateDialogue can re-request with
        // it later even if this call is skipped.
        _userId = userId
        if (contextId != null) {
            Logger.i(TAG, ">>> CMD: RequestContextId SKIPPED (already have contextId=$contextId)")
            return
        }
        if (_pendingContextIdRequest) {
            Logger.i(TAG, ">>> CMD: RequestContextId SKIPPED (request already pending)")
            return
        }
        // The flag is set before sending and stays set even if sendFn returns false. Only a
        // response with a contextId, cleanContext or clearContextId clears it.
        _pendingContextIdRequest = true

        Logger.i(TAG, ">>> CMD: RequestContextId (userId=$userId)")
        sendChatbox(JsonObject().apply {
            addProperty("cmd", "RequestContextId")
            addProperty("userId", userId)
        })
    }

    /**
     * Initiate a dialogue with the AI.
     * If contextId is not yet known, the message is held and sent once contextId arrives.
     *
     * **Interrupt mechanism**: if there is an ongoing AI reply stream
     * (status = Streaming or Executing), it is marked as [ChatMessageStatus.Stopped]
     * immediately before the new message is sent.
     *
     * @param messageId caller-generated unique ID for this message
     * @param contentParts message content parts (text, images, etc.)
     * @param userId user ID placed in metadata
     * @param mode agent mode string placed in metadata (null = server default)
     * @param metadataData optional business data placed into metadata.data
     * @param visibility whether the message is visible in the chat UI (default true)
     * @param extraMetadata optional extra fields to merge at the metadata top level
     */
    fun initiateDialogue(
        messageId: String,
        contentParts: List<ContentPart>,
        userId: String,
        mode: String? = null,
        metadataData: JsonObject? = null,
        visibility: Boolean = true,
        extraMetadata: JsonObject? = null,
    ) {
        // Hold if no contextId
        if (contextId == null) {
            Logger.w(TAG, ">>> CMD: InitiateDialogue HELD (contextId is null, messageId=$messageId), re-requesting contextId...")
            // Only one held message is kept: a second call before the contextId arrives replaces
            // the first payload, which is then never sent.
            holdToSendMsg = buildInitiateDialoguePayload(
                messageId, contentParts, userId, mode, metadataData, visibility, extraMetadata
            )
            // Re-request contextId in case the initial request was lost
            val uid = _userId ?: userId.toLongOrNull()
            if (uid != null) {
                requestContextId(uid)
            } else {
                Logger.e(TAG, "Cannot re-request contextId: userId is unknown")
            }
            return
        }

        // Interrupt: mark current streaming reply as stopped before sending a new one.
        val currentStatus = _status.value
        // Stopped is set directly and then Pending is set below without any suspension point.
        // Because StateFlow conflates values, a collector may never observe Stopped.
        if (currentStatus == ChatMessageStatus.Streaming || currentStatus == ChatMessageStatus.Executing) {
            Logger.w(TAG, "Interrupting current AI reply ($currentStatus → Stopped)")
            _status.value = ChatMessageStatus.Stopped
        }

        // Log content summary
        val textPreview = contentParts
            .filter { it.type == "text" }
            .mapNotNull { it.text }
            .joinToString("")
            .take(50)
        val hasImages = contentParts.any { it.type == "image" }

        Logger.i(TAG, ">>> CMD: InitiateDialogue (messageId=$messageId, text=\"$textPreview\"${if (hasImages) ", +image" else ""})")
        sendChatbox(buildInitiateDialoguePayload(
            messageId, contentParts, userId, mode, metadataData, visibility, extraMetadata
        ))

        // Immediately enter waiting state before server responds.
        // This covers the gap between sending and the first "status/init" event from server.
        _isWaitingResponse.value = true
        transitionStatus(ChatMessageStatus.Pending)
    }

    /**
     * Stop the currently executing dialogue.
     *
     * @param messageId the messageId of the dialogue to stop
     */
    fun stopDialogue(messageId: String) {
        Logger.i(TAG, ">>> CMD: StopDialogue (messageId=$messageId, contextId=$contextId)")
        sendChatbox(JsonObject().apply {
            addProperty("cmd", "StopDialogue")
            addProperty("contextId", contextId)
            addProperty("messageId", messageId)
        })
    }

    /**
     * Clean up the current chatbox context.
     * Clears local contextId and sends CleanContext to server.
     */
    fun cleanContext() {
        Logger.i(TAG, ">>> CMD: CleanContext (contextId=$contextId)")
        sendChatbox(JsonObject().apply {
            addProperty("cmd", "CleanContext")
            addProperty("contextId", contextId)
        })
        // The id is cleared after building the command, so CleanContext still carries the old id.
        contextId = null
        _pendingContextIdRequest = false
        Logger.d(TAG, "ContextId cleared")
    }

    /**
     * Clear the local contextId without notifying the server.
     */
    fun clearContextId() {
        Logger.i(TAG, "clearContextId: old=$contextId")
        contextId = null
        _pendingContextIdRequest = false
    }

    /**
     * Get a card message by type and ID.
     */
    fun getCardMessage(cardType: String, msgId: String, channelType: String = "") {
        Logger.i(TAG, ">>> CMD: GetCardMessage (cardType=$cardType, msgId=$msgId)")
        sendChatbox(JsonObject().apply {
            addProperty("cmd", "GetCardMessage")
            addProperty("contextId", contextId)
            addProperty("channelType", channelType)
            addProperty("cardType", cardType)
            addProperty("msgId", msgId)
        })
    }

    /**
     * Get the dialogue history. Response arrives as [ChatboxEvent.HistoryList].
     */
    fun getHistoryList(cursor: Int = 0, limit: Int = 10) {
        Logger.i(TAG, ">>> CMD: GetHistoryList (cursor=$cursor, limit=$limit)")
        sendChatbox(JsonObject().apply {
            addProperty("cmd", "GetHistoryList")
            addProperty("contextId", contextId)
            addProperty("cursor", cursor)
            addProperty("limit", limit)
        })
    }

    /**
     * Request a server-side data refresh.
     */
    fun refreshData() {
        Logger.i(TAG, ">>> CMD: RefreshData (contextId=$contextId)")
        sendChatbox(JsonObject().apply {
            addProperty("cmd", "RefreshData")
            addProperty("contextId", contextId)
        })
    }

    // ==================== Incoming message handling ====================

    /**
     * Handle an incoming chatbox message.
     * Messages without data.cmd are ignored.
     * Dispatches to specific cmd handlers based on data.cmd.
     */
    fun handleMessage(message: WsMessage) {
        val data = message.data ?: return
        val cmd = data.get("cmd")?.asString ?: return

        Logger.d(TAG, "<<< CHATBOX cmd=$cmd received")

        // Handler exceptions, such as Gson cast failures on unexpected shapes, are logged and the
        // event is dropped instead of propagating to the caller.
        try {
            when (cmd) {
                "RequestContextId" -> handleContextIdResponse(data)
                "InitiateDialogue" -> handleInitiateDialogueResponse(data)
                "GetHistoryList" -> handleHistoryList(data)
                "PushWelcomeMessage" -> handleWelcomeMessage(data)
                "PushCardMessage" -> handlePushCardMessage(data)
                else -> Logger.d(TAG, "<<< Unhandled CHATBOX cmd: $cmd")
            }
        } catch (e: Exception) {
            Logger.e(TAG, "<<< Error handling CHATBOX cmd=$cmd: ${e.message}", e)
        }
    }

    // ==================== Individual command response handlers ====================

    private fun handleContextIdResponse(data: JsonObject) {
        val newContextId = data.get("contextId")?.asString
        if (newContextId == null) {
            Logger.e(TAG, "<<< RequestContextId response missing contextId!")
            return
        }

        // Cleared before the duplicate check, so a repeated response still ends the in-flight
        // state and a later requestContextId can send again.
        _pendingContextIdRequest = false

        // Deduplicate: ignore duplicate responses for the same contextId
        if (newContextId == contextId) {
            Logger.i(TAG, "<<< ContextId duplicate, skipping: $newContextId")
            return
        }

        contextId = newContextId
        Logger.i(TAG, "<<< ContextId received: $newContextId")
        emitAndBuffer(ChatboxEvent.ContextIdReceived(newContextId))

        // Send held message if any
        val held = holdToSendMsg
        if (held != null) {
            holdToSendMsg = null
            // Patch contextId into the held payload
            held.getAsJsonObject("message")?.addProperty("contextId", newContextId)
            Logger.i(TAG, ">>> Sending held message after contextId received")
            sendChatbox(held)
            _isWaitingResponse.value = true
            transitionStatus(ChatMessageStatus.Pending)
        }
    }

    private fun handleWelcomeMessage(data: JsonObject) {
        val prologue = data.get("prologue")?.asString ?: ""
        Logger.i(TAG, "<<< WelcomeMessage: \"" + prologue.take(50) + "\"")
        emitAndBuffer(ChatboxEvent.WelcomeMessage(prologue))
    }

    /**
     * Dispatch AgentSend events by eventType field.
     */
    private fun handleInitiateDialogueResponse(data: JsonObject) {
        Logger.d(TAG, "handleInitiateDialogueResponse raw keys: ${data.keySet()}")
        val (eventType, eventData) = codec.resolveAgentSendData(data)

        // A missing msgType is treated as 1 (Normal). typeLabel is used only in log lines.
        val msgType = data.get("msgType")?.asInt ?: 1
        val typeLabel = when (msgType) {
            0 -> "System"
            1 -> "Normal"
            2 -> "Welcome"
            3 -> "Card"
            else -> "Unknown($msgType)"
        }

        // Explicit eventType from server
        when (eventType) {
            "tool.start" -> {
                val name = eventData.get("name")?.asString ?: ""
                val callId = eventData.get("callId")?.asString ?: ""
                val args = eventData.get("args")?.asString
                Logger.i(TAG, "<<< EVENT: tool.start (name=$name, callId=$callId)")
                emitAndBuffer(ChatboxEvent.ToolStart(name, callId, args))
                return
            }
            "tool.done" -> {
                val name = eventData.get("name")?.asString ?: ""
                val callId = eventData.get("callId")?.asString ?: ""
                val result = eventData.get("result")?.toString()
                val error = eventData.get("error")?.asString
                Logger.i(TAG, "<<< EVENT: tool.done (name=$name, callId=$callId, error=$error)")
                emitAndBuffer(ChatboxEvent.ToolDone(name, callId, result, error))
                return
            }
            "status" -> {
                val stage = eventData.get("stage")?.asString ?: ""
                val message = eventData.get("message")?.asString
                Logger.i(TAG, "<<< EVENT: status (stage=$stage, message=$message)")
                // Status events change neither status nor isWaitingResponse; only "error" and
                // "message" end the wait.
                emitAndBuffer(ChatboxEvent.Status(stage, message))
                // Do NOT set isWaitingResponse=false based on stage content
                return
            }
            "init" -> {
                val messageId = eventData.get("messageId")?.asString ?: ""
                // This local shadows the contextId property, so the update below must go through
                // this.contextId; a bare assignment would not compile.
                val contextId = eventData.get("contextId")?.asString
                val clientMessageId = eventData.get("clientMessageId")?.asString
                Logger.i(TAG, "<<< EVENT: init (messageId=$messageId, contextId=$contextId, clientMessageId=$clientMessageId)")
                // Update contextId immediately so subsequent messages in this
                // round can reference it instead of waiting for the final message.
                if (contextId != null) {
                    this.contextId = contextId
                }
                // Order matters: Init and MessageCreated are emitted, then status becomes
                // Executing, then MessageStart. MessageCreated substitutes "" for a missing
                // clientMessageId.
                emitAndBuffer(ChatboxEvent.Init(messageId, contextId, clientMessageId))
                // Also emit MessageCreated for downstream consumers
                emitAndBuffer(ChatboxEvent.MessageCreated(messageId, contextId, clientMessageId ?: ""))
                transitionStatus(ChatMessageStatus.Executing)
                // Also emit MessageStart for downstream consumers
                emitAndBuffer(ChatboxEvent.MessageStart(msgType, messageId))
                return
            }
            "run_loop.start" -> {
                val agent = eventData.get("agent")?.asString ?: ""
                val iteration = eventData.get("iteration")?.asInt ?: 0
                Logger.i(TAG, "<<< EVENT: run_loop.start (agent=$agent, iteration=$iteration)")
                emitAndBuffer(ChatboxEvent.RunLoopStart(agent, iteration))
                return
            }
            "chunk" -> {
                // Self-contained incremental update.
                // Priority: thinkingStart > thinking > thinkingEnd > content
                if (eventData.has("thinkingStart") && eventData.get("thinkingStart")?.asBoolean == true) {
                    Logger.i(TAG, "<<< EVENT: chunk/thinkingStart (msgType=$typeLabel)")
                    // thinkingStart moves status to Executing, while thinking and content deltas
                    // move it to Streaming. thinkingEnd leaves status unchanged.
                    transitionStatus(ChatMessageStatus.Executing)
                    emitAndBuffer(ChatboxEvent.ThinkingStart(msgType))
                    return
                }
                if (eventData.has("thinking")) {
                    val thinking = eventData.get("thinking")?.asString ?: ""
                    Logger.d(TAG, "<<< EVENT: chunk/thinking (${thinking.length} chars)")
                    transitionStatus(ChatMessageStatus.Streaming)
                    emitAndBuffer(ChatboxEvent.ThinkingDelta(thinking, msgType))
                    return
                }
                if (eventData.has("thinkingEnd") && eventData.get("thinkingEnd")?.asBoolean == true) {
                    Logger.i(TAG, "<<< EVENT: chunk/thinkingEnd (msgType=$typeLabel)")
                    emitAndBuffer(ChatboxEvent.ThinkingEnd(msgType))
                    return
                }
                if (eventData.has("content")) {
                    val content = eventData.get("content")?.asString ?: ""
                    // Use messageId from event data first, falling back to top-level
                    val msgId = eventData.get("messageId")?.asString
                        ?: extractMessageId(eventData, data)
                    Logger.d(TAG, "<<< EVENT: chunk/content (${content.length} chars, messageId=$msgId)")
                    transitionStatus(ChatMessageStatus.Streaming)
                    emitAndBuffer(ChatboxEvent.MessageDelta(content, msgType, msgId))
                    return
                }
                Logger.w(TAG, "<<< EVENT: chunk with unknown fields: ${eventData.keySet()}")
                return
            }
            "error" -> {
                val errObj = eventData.get("error")
                // Precedence: a missing error gives "Unknown error", and a primitive gives its
                // string. An object uses its inner "error" field, e.g.
                // {"error":{"error":"timeout"}} gives "timeout", and otherwise its raw JSON, e.g.
                // {"code":5}.
                val errorMsg = when {
                    errObj == null -> "Unknown error"
                    errObj.isJsonPrimitive -> errObj.asString
                    errObj.isJsonObject -> errObj.asJsonObject.get("error")?.asString ?: errObj.toString()
                    else -> errObj.toString()
                } ?: "Unknown error"
                Logger.e(TAG, "<<< EVENT: error ── $errorMsg")
                LogUtil.e(TAG_FILE_ERROR, "Server error event: $errorMsg")
                // Failed and waiting=false are set before Error is emitted, so an Error collector
                // reading status sees the final state.
                transitionStatus(ChatMessageStatus.Failed)
                _isWaitingResponse.value = false
                emitAndBuffer(ChatboxEvent.Error(errorMsg))
                return
            }
            "debug" -> {
                val agentName = eventData.get("agentName")?.asString ?: ""
                val phase = eventData.get("phase")?.asString ?: ""
                Logger.d(TAG, "<<< EVENT: debug (agentName=$agentName, phase=$phase)")
                // Debug goes only to the live flow and is never buffered, so drainPendingMessages
                // never replays it.
                _events.tryEmit(ChatboxEvent.Debug(eventData))
                return
            }
            "dispatch" -> {
                val agent = eventData.get("agent")?.asString ?: ""
                val mode = eventData.safeGetJsonObject("metadata")?.get("mode")?.asString
                Logger.i(TAG, "<<< EVENT: dispatch (agent=$agent, mode=$mode)")
                emitAndBuffer(ChatboxEvent.Dispatch(agent, mode))
                // Each dispatch produces two events, Dispatch followed by AgentCall, both carrying
                // the same mode.
                emitAndBuffer(ChatboxEvent.AgentCall(mode))
                return
            }
            "message" -> {
                Logger.i(TAG, "<<< EVENT: message (msgType=$typeLabel)")
                // Reset status to Normal now that the AI reply is complete.
                transitionStatus(ChatMessageStatus.Normal)
                _isWaitingResponse.value = false
                handleFullMessage(eventData, msgType)
                // Emit MessageEnd with the correct msgType and messageId so consumers
                // can accurately clear waiting flags for the corresponding message.
                val finalMsgId = extractMessageId(eventData, data)
                emitAndBuffer(ChatboxEvent.MessageEnd(msgType, finalMsgId))
                return
            }
            else -> {
                // Unknown or missing eventType — log and ignore.
                Logger.w(TAG, "<<< EVENT: unknown eventType=\"$eventType\"")
                return
            }
        }
    }

    /**
     * Extract messageId from a JSON object that may be wrapped inside
     * {"message": {...}} structure, falling back to the top-level data.
     */
    private fun extractMessageId(resolvedData: JsonObject, data: JsonObject): String? {
        // Try direct messageId first
        val directId = resolvedData.get("messageId")?.asString
        if (directId != null) return directId

        // Try nested message.messageId
        val nestedMsg = resolvedData.safeGetJsonObject("message")
        val nestedId = nestedMsg?.get("messageId")?.asString
        if (nestedId != null) return nestedId

        return data.get("messageId")?.asString
    }

    /**
     * Handle a complete AI message.
     *
     * 1. Locate the message object (data itself or its nested "message")
     * 2. Extract text content, contextId and metadata
     * 3. Extract visibility (default TRUE)
     * 4. Preserve metadata as JsonObject
     */
    private fun handleFullMessage(data: JsonObject, msgType: Int) {
        // Log raw data structure for debugging metadata issues
        Logger.d(TAG, "handleFullMessage raw data keys: ${data.keySet()}")

        // Try to locate the actual message object
        val messageObj = when {
            // A messageId or contentParts at the top level wins over a nested "message". The
            // nested object is used only if it has messageId, contentParts or metadata.
            data.has("messageId") -> data
            data.has("contentParts") -> data
            // data itself may be a typed union arm: {"eventType":"message","message":{...}}
            data.safeGetJsonObject("message")?.let { candidate ->
                if (candidate.has("messageId") || candidate.has("contentParts") || candidate.has("metadata")) {
                    candidate
                } else null
            } != null -> data.safeGetJsonObject("message")
            else -> null
        }

        // This return leaves handleFullMessage, not just the run block. A metadata-only payload
        // yields MessageReceived with empty text, a null contextId and the default visibility.
        val finalMessageObj = messageObj ?: run {
            // Last resort: a message that only carries metadata
            val contentObj = data.safeGetJsonObject("metadata")
            if (contentObj != null && contentObj.size() > 0) {
                Logger.i(TAG, "<<< Found metadata-only message: $contentObj")
                emitAndBuffer(ChatboxEvent.MessageReceived("", null, contentObj, msgType))
                return
            }
            Logger.w(TAG, "Full message has no messageId/contentParts/metadata, ignored")
            return
        }

        Logger.d(TAG, "messageObj keys: ${finalMessageObj.keySet()}")

        // Extract text content from contentParts
        val contentParts = finalMessageObj.safeGetJsonArray("contentParts")
        val textParts = mutableListOf<String>()
        contentParts?.forEach { part ->
            val partObj = part.asJsonObject
            if (partObj.get("type")?.asString == "text") {
                partObj.get("text")?.asString?.let { textParts.add(it) }
            }
        }
        // Text parts are joined with no separator, e.g. ["Hel", "lo"] gives "Hello". Non-text
        // parts such as images contribute nothing.
        val fullText = textParts.joinToString("")

        // Extract contextId from message object
        val msgContextId = finalMessageObj.get("contextId")?.asString
        if (msgContextId != null) {
            // A contextId in a completed message overwrites the local one, even if a different id
            // was already set.
            contextId = msgContextId
            Logger.d(TAG, "Updated contextId from full message: $msgContextId")
        }

        // Preserve metadata as JsonObject (not just a boolean flag)
        val metadata = finalMessageObj.safeGetJsonObject("metadata")
        // hasMetadata only controls logging. An empty metadata object is still passed on in
        // MessageReceived.
        val hasMetadata = metadata != null && metadata.size() > 0

        // Extract visibility from message object — default TRUE
        val visibility = finalMessageObj.get("visibility")
            ?.takeIf { it.isJsonPrimitive }
            ?.asBoolean ?: true

        // Extract mode from the message's agentName if present
        val agentMode = finalMessageObj
            .safeGetJsonObject("agentName")
            ?.get("mode")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString

        // Extract messageId from the message object, if present.
        val messageId = finalMessageObj.get("messageId")?.asString

        Logger.i(TAG, "<<< Full message received (${fullText.length} chars, hasMetadata=$hasMetadata, visibility=$visibility, agentMode=$agentMode, messageId=$messageId): \"${fullText.take(50)}\"")
        if (hasMetadata) {
            Logger.i(TAG, "<<< metadata content: $metadata")
        }

        emitAndBuffer(ChatboxEvent.MessageReceived(
            text = fullText,
            contextId = msgContextId,
            metadata = metadata,
            msgType = msgType,
            visibility = visibility,
            agentMode = agentMode,
            messageId = messageId
        ))
    }

    /**
     * Safe way to get a JsonObject member; returns null if it is missing or not an object.
     */
    private fun JsonObject.safeGetJsonObject(memberName: String): JsonObject? {
        val element = this.get(memberName) ?: return null
        return if (element.isJsonObject) element.asJsonObject else null
    }

    private fun JsonObject.safeGetJsonArray(memberName: String): JsonArray? {
        val element = this.get(memberName) ?: return null
        return if (element.isJsonArray) element.asJsonArray else null
    }

    /**
     * Handle PushCardMessage — server-initiated card push.
     *
     * Extracts the raw cardData (JSON string or object) and its messageId,
     * then emits ChatboxEvent.CardMessage so consumers can route it to the UI.
     */
    private fun handlePushCardMessage(data: JsonObject) {
        Logger.d(TAG, "<<< PushCardMessage raw keys: ${data.keySet()}")

        // cardData may be a string (JSON) or an object
        val cardDataElement = data.get("cardData")
        val cardDataJsonStr = when {
            cardDataElement == null -> null
            // A string cardData is passed through as-is, e.g. "{\"a\":1}" stays {"a":1}. Objects,
            // arrays and numbers are re-serialized with toString().
            cardDataElement.isJsonPrimitive && cardDataElement.asJsonPrimitive.isString -> cardDataElement.asString
            else -> cardDataElement.toString()
        }

        if (cardDataJsonStr == null) {
            Logger.w(TAG, "<<< PushCardMessage missing cardData")
            return
        }

        // The messageId is best effort: unparsable or non-object card data gives null, and the
        // card is still emitted.
        val messageId: String? = try {
            val obj = if (cardDataElement?.isJsonObject == true) {
                cardDataElement.asJsonObject
            } else {
                cardDataJsonStr.let {
                    JsonParser.parseString(it).asJsonObject
                }
            }
            obj.get("messageId")?.asString
        } catch (_: Exception) { null }

        Logger.i(TAG, "<<< PushCardMessage received (${cardDataJsonStr.length} chars, messageId=$messageId): ${cardDataJsonStr.take(200)}")

        emitAndBuffer(ChatboxEvent.CardMessage(
            cardData = cardDataJsonStr,
            messageId = messageId
        ))
    }

    /**
     * Handle GetHistoryList response.
     */
    private fun handleHistoryList(data: JsonObject) {
        Logger.i(TAG, "<<< HistoryList received")
        emitAndBuffer(ChatboxEvent.HistoryList(data))
    }

    // ==================== Internal helpers ====================

    /**
     * Transition [status] to [newStatus].
     *
     * No-op when the status is already [newStatus] to avoid spurious emissions.
     */
    private fun transitionStatus(newStatus: ChatMessageStatus) {
        val old = _status.value
        // MutableStateFlow already ignores equal values; this check also keeps the log to real
        // changes.
        if (old != newStatus) {
            _status.value = newStatus
            Logger.d(TAG, "Status: $old ──► $newStatus")
        }
    }

    /**
     * Build an InitiateDialogue JSON payload.
     *
     * Schema:
     * ```
     * {
     *   "cmd": "InitiateDialogue",
     *   "message": {
     *     "messageId": "...",
     *     "contextId": "...",
     *     "role": "user",
     *     "visibility": true,
     *     "contentParts": [{"type":"text","text":"..."}],
     *     "metadata": {
     *       "userId": "12345",
     *       "mode": "short_text",
     *       "data": { "businessKey": "...", ... },
     *       "extraKey": "..."
     *     }
     *   }
     * }
     * ```
     */
    private fun buildInitiateDialoguePayload(
        messageId: String,
        contentParts: List<ContentPart>,
        userId: String,
        mode: String? = null,
        metadataData: JsonObject? = null,
        visibility: Boolean = true,
        extraMetadata: JsonObject? = null,
    ): JsonObject {
        // An empty contentParts list serializes as [].
        val contentPartsJson = gson.toJsonTree(contentParts).asJsonArray

        // Build message
        val messageJson = JsonObject().apply {
            addProperty("messageId", messageId)
            // This reads contextId at build time. It is null for held messages and is filled in
            // when the contextId response arrives.
            addProperty("contextId", contextId)
            addProperty("role", "user")
            addProperty("visibility", visibility)
            add("contentParts", contentPartsJson)
        }

        // Build metadata
        val metadataJson = JsonObject().apply {
            addProperty("userId", userId)
            // A null or blank mode, e.g. "  ", leaves the key out so the server applies its
            // default.
            if (!mode.isNullOrBlank()) {
                addProperty("mode", mode)
            }
            if (metadataData != null) {
                add("data", metadataData)
            }
            // Merge extra fields at the metadata top level
            if (extraMetadata != null) {
                // Extra fields are added last, so a key such as "mode" or "userId" in
                // extraMetadata replaces the value set above.
                for ((key, value) in extraMetadata.entrySet()) {
                    add(key, value)
                }
            }
        }
        messageJson.add("metadata", metadataJson)

        return JsonObject().apply {
            addProperty("cmd", "InitiateDialogue")
            add("message", messageJson)
        }
    }

    private fun sendChatbox(data: JsonObject) {
        val msg = WsMessage(businessType = "CHATBOX", data = data)
        val success = sendFn(msg)
        // A false result is only logged, with no retry. Callers such as initiateDialogue still
        // move to Pending regardless.
        if (!success) {
            val cmd = data.get("cmd")?.asString ?: "?"
            Logger.w(TAG, ">>> CHATBOX cmd=$cmd queued (not connected)")
        }
    }
}

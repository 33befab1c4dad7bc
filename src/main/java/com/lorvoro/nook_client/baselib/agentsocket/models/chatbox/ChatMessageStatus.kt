package com.lorvoro.nook_client.baselib.agentsocket.models.chatbox

/**
 * Status of a message in the chat.
 */
enum class ChatMessageStatus {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes any ordinal-based
     * comparison.
     */
    Pending,
    Executing,
    Streaming,
    Normal,
    Stopped,
    RiskControl,
    Failed
}

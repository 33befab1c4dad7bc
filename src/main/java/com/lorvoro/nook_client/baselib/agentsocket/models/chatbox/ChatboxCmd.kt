/*
 * Holds the chatbox command names as string constants, grouped with the push commands last; each
 * const val is inlined where used, so callers must be recompiled after a change.
 */
package com.lorvoro.nook_client.baselib.agentsocket.models.chatbox

/**
 * Chatbox command type constants.
 */
object ChatboxCmd {
    const val CLEAN_CONTEXT = "CleanContext"
    const val REFRESH_DATA = "RefreshData"
    const val GET_HISTORY_LIST = "GetHistoryList"
    const val GET_CARD_MESSAGE = "GetCardMessage"
    const val REQUEST_CONTEXT_ID = "RequestContextId"
    const val INITIATE_DIALOGUE = "InitiateDialogue"
    const val STOP_DIALOGUE = "StopDialogue"

    const val PUSH_WELCOME_MESSAGE = "PushWelcomeMessage"
    const val PUSH_CARD_MESSAGE = "PushCardMessage"
}

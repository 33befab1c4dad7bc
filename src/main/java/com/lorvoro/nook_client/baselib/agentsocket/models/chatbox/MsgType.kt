/*
 * Maps the message kinds to integer codes 0 through 3.
 */
package com.lorvoro.nook_client.baselib.agentsocket.models.chatbox

/**
 * Message type constants.
 */
object MsgType {
    const val SYSTEM_MSG = 0
    const val NORMAL_MSG = 1
    const val WELCOME = 2
    const val CARD = 3
}

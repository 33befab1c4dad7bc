/*
 * Holds the chatbox event type names as lowercase string constants; dotted names such as
 * tool.start and tool.done are each one complete value.
 */
package com.lorvoro.nook_client.baselib.agentsocket.models.chatbox

/**
 * Chatbox event type constants.
 */
object ChatboxEventType {
    const val CHUNK = "chunk"
    const val MESSAGE = "message"
    const val DISPATCH = "dispatch"
    const val RUN_LOOP_START = "run_loop.start"
    const val TOOL_START = "tool.start"
    const val TOOL_DONE = "tool.done"
    const val STATUS = "status"
    const val INIT = "init"
    const val DEBUG = "debug"
    const val ERROR = "error"
}

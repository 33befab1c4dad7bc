package com.lorvoro.nook_client.noki.chat

/**
 * One step of a streamed Noki reply, as [NokiChatRepository.replyEvents] reports it.
 */
sealed class ReplyEvent {
    /** A new reply begins. */
    object Start : ReplyEvent()

    /** The next piece of reply text. */
    data class Delta(val text: String) : ReplyEvent()

    /** The reply is complete; [fullText] is the whole reply when the server sent it. */
    data class End(val fullText: String?) : ReplyEvent()

    /** The reply failed with [message]. */
    data class Error(val message: String) : ReplyEvent()
}

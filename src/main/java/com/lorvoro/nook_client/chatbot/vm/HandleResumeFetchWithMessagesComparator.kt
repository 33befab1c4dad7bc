package com.lorvoro.nook_client.chatbot.vm

import com.lorvoro.nook_client.chatbot.model.ChatSession
import kotlin.comparisons.compareValues

internal class HandleResumeFetchWithMessagesComparator<T> :
    Comparator<ChatSession> {
    override fun compare(
        o: ChatSession,
        o1: ChatSession
    ): Int {
        // Ascending by sessionStartTime, so the earliest session comes first; nulls sort first.
        return compareValues(o.sessionStartTime, o1.sessionStartTime)
    }
}

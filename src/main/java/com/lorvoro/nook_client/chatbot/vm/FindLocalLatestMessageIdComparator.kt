package com.lorvoro.nook_client.chatbot.vm

import com.lorvoro.nook_client.chatbot.model.ChatSession
import kotlin.comparisons.compareValues

internal class FindLocalLatestMessageIdComparator<T> :
    Comparator<ChatSession> {
    override fun compare(
        o: ChatSession,
        o1: ChatSession
    ): Int {
        // Ascending by sessionStartTime; compareValues sorts a null time before any value.
        return compareValues(o.sessionStartTime, o1.sessionStartTime)
    }
}

package com.lorvoro.nook_client.chatbot.vm

import com.lorvoro.nook_client.chatbot.model.ChatSession
import kotlin.comparisons.compareValues

internal class HandleAutoFetchResultComparator2<T> :
    Comparator<ChatSession> {
    override fun compare(
        o: ChatSession,
        o1: ChatSession
    ): Int {
        // Ascending by sessionStartTime; a null time sorts first under compareValues.
        return compareValues(o.sessionStartTime, o1.sessionStartTime)
    }
}

/*
 * Orders ChatSession objects by sessionStartTime in ascending order; equal start times yield 0, so
 * their relative order comes from the sort.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.lorvoro.nook_client.chatbot.model.ChatSession
import kotlin.comparisons.compareValues

internal class HandleResumeFetchWithMessagesComparator :
    Comparator<ChatSession> {
    override fun compare(
        o1: ChatSession,
        o2: ChatSession
    ): Int {
        return compareValues(o1.sessionStartTime, o2.sessionStartTime)
    }
}

/*
 * Orders ChatSession objects by ascending sessionStartTime through compareValues; sessions with
 * equal start times compare as 0.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.lorvoro.nook_client.chatbot.model.ChatSession
import kotlin.comparisons.compareValues

internal class HandleAutoFetchResultComparator1 :
    Comparator<ChatSession> {
    override fun compare(
        o1: ChatSession,
        o2: ChatSession
    ): Int {
        return compareValues(o1.sessionStartTime, o2.sessionStartTime)
    }
}

/*
 * Compares ChatSession objects only by sessionStartTime, so a sort with it puts the
 * earliest-starting session first.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.lorvoro.nook_client.chatbot.model.ChatSession
import kotlin.comparisons.compareValues

internal class HandleAutoFetchResultComparator2 :
    Comparator<ChatSession> {
    override fun compare(
        o1: ChatSession,
        o2: ChatSession
    ): Int {
        return compareValues(o1.sessionStartTime, o2.sessionStartTime)
    }
}

/*
 * Orders chat sessions ascending by sessionStartTime, so earlier sessions sort first.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.lorvoro.nook_client.chatbot.model.ChatSession

/** 会话开始时间比较器 */
internal class ChatSessionStartTimeComparator : Comparator<ChatSession> {
    override fun compare(o1: ChatSession, o2: ChatSession): Int {
        val t1 = o1.sessionStartTime
        val t2 = o2.sessionStartTime
        // Equal start times give 0.
        return t1.compareTo(t2)
    }
}

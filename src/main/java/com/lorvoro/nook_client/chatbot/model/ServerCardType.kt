/*
 * Names each numeric card type as a compile-time constant; the codes 1 through 14 each appear
 * exactly once.
 */
package com.lorvoro.nook_client.chatbot.model

/**
 * 伺服器回傳的卡片型別數字常量。
 */
object ServerCardType {
    /**
     * NORMAL is listed first but holds 3, not 1.
     */
    const val NORMAL = 3
    const val ROUND_TAG_LIST = 1
    const val TIMELINE = 2
    const val REFERENCES_POST = 4
    const val REFERENCES_CONTENT = 5
    const val SUGGESTION_LIST = 6
    const val TASK_RECOMMEND_LIST = 7
    const val REVIEW = 8
    const val STRATEGY_PLAN = 9
    const val DECISION = 10
    const val INFO_CONFIRM = 11
    const val DECISION_RECEIPT = 12
    const val SOLUTION_RECOMMEND = 13
    const val MULTI_CHOICE = 14
}

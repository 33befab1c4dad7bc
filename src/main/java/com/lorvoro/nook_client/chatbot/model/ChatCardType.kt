/*
 * Maps server card-type numbers onto enum entries, with serverNum giving the number back.
 */
package com.lorvoro.nook_client.chatbot.model

/**
 * serverNum 与服务端卡片类型编号对应。
 */
enum class ChatCardType(val serverNum: Int) {
    ROUND_TAG_LIST(1),
    TIME_LINE_CARD(2),
    NORMAL_CARD(3),
    REFERENCES_POST_CARD(4),
    REFERENCES_CONTENT_CARD(5),
    SINGLE_LINE_LARGE_CARD_LIST(6),
    SINGLE_LINE_LARGE_CARD_LIST_WITH_DIVIDE_LINE(7),
    REVIEW_CARD(8),
    STRATEGY_PLAN_CARD(9),
    DECISION_CARD(10),
    INFO_CONFIRM_CARD(11),
    DECISION_RECEIPT(12),
    SOLUTION_RECOMMEND_CARD(13),
    MULTI_CHOICE_CARD(14),
    /**
     * The semicolon ends the entry list so that the companion object can follow it.
     */
    ;

    companion object {
        /**
         * Scans the entries in order for a matching serverNum and returns null for unknown numbers
         * such as 0 or 15.
         */
        fun fromServerValue(num: Int): ChatCardType? =
            entries.firstOrNull { it.serverNum == num }
    }
}

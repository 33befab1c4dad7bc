/*
 * Defines a fixed set of menu entries as enum constants, each exposing its two resource ids as
 * properties.
 */
package com.lorvoro.nook_client.chatbot.message

import com.lorvoro.nook_client.R

/**
 * 长按菜单项定义：选择/复制/收藏/重新生成/举报，
 * 每项带文案资源与图标资源。
 */
enum class LongPressMenuItem(val labelRes: Int, val iconRes: Int) {
    /**
     * Declaration order sets each entry's ordinal and its position in entries.
     */
    Select(R.string.chat_long_press_select, R.drawable.ic_text_select),
    Copy(R.string.chat_action_copy, R.drawable.ic_copy),
    Favorite(R.string.task_detail_favorite, R.drawable.ic_favorites_outline),
    Regenerate(R.string.chat_long_press_regenerate, R.drawable.ic_regenerate),
    Report(R.string.chat_long_press_report, R.drawable.ic_report);
}

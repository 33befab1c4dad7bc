package com.lorvoro.nook_client.page.home.task

/** 快速创建底栏槽位（日期 / 时钟 / 提醒）。 */
enum class TaskQuickCreateBottomBarSlot {
    /**
     * Entry order fixes the ordinal and entries order, so reorder with care.
     */
    Date,
    Clock,
    Reminder,
}

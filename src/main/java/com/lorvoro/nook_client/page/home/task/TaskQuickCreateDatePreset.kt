/*
 * Plain enum of five date choices, declared from the nearest day to Custom last.
 */
package com.lorvoro.nook_client.page.home.task

/** 快速创建日期：常用预选 + 自定义日期。 */
enum class TaskQuickCreateDatePreset {
    Today,
    Tomorrow,
    DayAfterTomorrow,
    NextMonday,
    Custom,
}

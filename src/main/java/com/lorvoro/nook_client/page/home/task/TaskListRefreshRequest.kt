/*
 * A single shared flag held in an object, so every caller reads and writes the same value.
 */
package com.lorvoro.nook_client.page.home.task

/**
 * 标记任务列表是否需要刷新。
 */
object TaskListRefreshRequest {
    /**
     * Volatile makes a write from one thread visible to reads on other threads.
     */
    @Volatile
    var pendingRefresh: Boolean = false
}

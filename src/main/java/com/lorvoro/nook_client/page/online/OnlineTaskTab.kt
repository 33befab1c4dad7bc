/*
 * Lists three task tabs, each carrying the label text that is shown for it.
 */
package com.lorvoro.nook_client.page.online

enum class OnlineTaskTab(val label: String) {
    PERSONAL("个人任务"),
    COMPLETED("已完成"),
    FAVORITED("已收藏")
}

package com.lorvoro.nook_client.chatbot.container

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLastItem(listState: LazyListState) {
    val lastIndex = listState.layoutInfo.totalItemsCount - 1
    // An empty list gives -1, so nothing scrolls.
    if (lastIndex >= 0) {
        // The maximum offset pushes to the item's end, clamped by list bounds.
        listState.animateScrollToItem(lastIndex, Int.MAX_VALUE)
    }
}

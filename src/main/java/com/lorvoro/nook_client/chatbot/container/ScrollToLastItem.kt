package com.lorvoro.nook_client.chatbot.container

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

// Suspend block that scrolls the list to the end of its last item
internal class ScrollToLastItem(private val listState: LazyListState) {
    suspend operator fun CoroutineScope.invoke() {
        // For example, with 5 items the scroll targets index 4.
        val last = listState.layoutInfo.totalItemsCount
        // The empty list is skipped. The oversized offset is clamped, so the view lands on the
        // item's end.
        if (last > 0) listState.animateScrollToItem(last - 1, scrollOffset = Int.MAX_VALUE)
    }
}

internal suspend fun scrollToLastItem(listState: LazyListState) {
    val lastIndex = listState.layoutInfo.totalItemsCount - 1
    // An empty list gives -1, so nothing scrolls.
    if (lastIndex >= 0) {
        // The maximum offset pushes to the item's end, clamped by list bounds.
        listState.animateScrollToItem(lastIndex, Int.MAX_VALUE)
    }
}

/*
 * Jumps the list back to its first item at once, without animation.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.foundation.lazy.LazyListState

suspend fun resetListScroll(listState: LazyListState) {
    listState.scrollToItem(0)
}

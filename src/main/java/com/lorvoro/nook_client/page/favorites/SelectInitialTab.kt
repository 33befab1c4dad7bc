/*
 * Applies the starting tab: stores its index, restores the tab row's scroll offset, sets the
 * source filter, then logs an open event with the tab's content type.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.lorvoro.nook_client.baselib.tracking.Tracker

suspend fun selectInitialTab(
    tabs: List<FavoritesTab>,
    initialTabIndex: Int,
    tabScrollState: ScrollState,
    initialTabScrollPx: Int,
    onSourceTypeChange: (String?) -> Unit,
    selectedTabIndex: MutableState<Int>,
) {
    // An out-of-range index falls back to All, yet the raw index is still stored below.
    val initialTab = tabs.getOrNull(initialTabIndex) ?: FavoritesTab.All
    selectedTabIndex.value = initialTabIndex
    tabScrollState.scrollTo(initialTabScrollPx)
    // All clears the filter by passing null; any other tab filters by its source type.
    if (initialTab != FavoritesTab.All) {
        onSourceTypeChange(initialTab.sourceType)
    } else {
        onSourceTypeChange(null)
    }
    Tracker.trackWithThirdPartyVendors(
        "fav_content_open",
        mapOf("content_type" to initialTab.trackContentType),
    )
}

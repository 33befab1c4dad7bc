/*
 * Wraps a favorite item with per-row timeline display flags, such as the date and source labels
 * and the end of a date group.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.annotation.DrawableRes

data class FavoritesTimelineEntry(
    val item: FavoriteItemUiModel,
    val showDateLabel: Boolean,
    val showSourceLabel: Boolean,
    @DrawableRes
    val dateTrailingIconResId: Int?,
    val showDateAnchorDot: Boolean,
    val isLastBeforeNewDateGroup: Boolean,
)

/*
 * Turns the entry at `index` into a FavoritesTimelineRow by building remembered callbacks that
 * pass the entry's FavoriteItemUiModel on to the caller's handlers. The caller owns `editingItem`
 * and `expandedMenuKey`, so all rows share one open-menu key, and at most one dropdown is open at
 * a time. Setting `editingItem` tells the caller which item's title to edit.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 收藏列表中单条时间轴项的内容 */
@Composable
internal fun FavoritesScreenItemContent(
    items: List<FavoritesTimelineEntry>,
    index: Int,
    onItemClick: (FavoriteItemUiModel) -> Unit,
    onRemoveFavorite: (FavoriteItemUiModel) -> Unit,
    onViewTestResultClick: (FavoriteItemUiModel) -> Unit,
    editingItem: MutableState<FavoriteItemUiModel?>,
    expandedMenuKey: MutableState<String?>,
) {
    val entry = items[index]
    val item = entry.item

    // The lambdas are keyed on `entry`, so they are rebuilt when a different entry lands at this
    // index.
    val onItemClickAction = remember(onItemClick, entry) { { onItemClick(entry.item) } }
    val activateEditTitleAction = remember(entry) { { editingItem.value = entry.item } }
    // For sourceType "TASK" and sourceId 42 the key is "TASK_42". Only the row whose key matches
    // the shared value shows its menu.
    val isMenuShown = expandedMenuKey.value == "${item.sourceType}_${item.sourceId}"
    val toggleMenuAction = remember(entry) {
        {
            // 菜单 key 由 sourceType 与 sourceId 组成；再次点击同一项时收起
            val menuKey = "${entry.item.sourceType}_${entry.item.sourceId}"
            expandedMenuKey.value = if (expandedMenuKey.value == menuKey) null else menuKey
        }
    }
    val closeMenuAction = remember { { expandedMenuKey.value = null } }
    val removeFavoriteAction = remember(onRemoveFavorite, entry) {
        {
            // Clearing the shared key first means no open-menu key is left pointing at the removed
            // item.
            expandedMenuKey.value = null
            onRemoveFavorite(entry.item)
        }
    }
    val viewTestResultAction = remember(onViewTestResultClick, entry) { { onViewTestResultClick(entry.item) } }
    FavoritesTimelineRow(
        entry = entry,
        onItemClick = onItemClickAction,
        onDropdownNicknameClick = activateEditTitleAction,
        isMenuShown = isMenuShown,
        toggleMenu = toggleMenuAction,
        closeMenu = closeMenuAction,
        onRemoveFavorite = removeFavoriteAction,
        onViewTestResultClick = viewTestResultAction,
    )
}

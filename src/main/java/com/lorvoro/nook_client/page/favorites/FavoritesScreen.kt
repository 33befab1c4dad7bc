package com.lorvoro.nook_client.page.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.ui.components.MineEmptyState
import com.lorvoro.nook_client.ui.components.MineFlowTitleBar
import com.lorvoro.nook_client.ui.components.MineTimelineStrip
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.launch

/** "YYYY.M.D" date labels (month and day with or without a leading zero): year, month, day. */
internal val DATE_DISPLAY_REGEX = Regex("""(\d{4})\.(\d{1,2})\.(\d{1,2})""")

/** Longest favorite title the rename dialog accepts. */
private const val FAVORITE_TITLE_MAX_LENGTH = 20

/**
 * Favorites centre: a row of source-type tabs over a date-grouped timeline of favorites, with
 * paging, rename and remove. Everything but the tab, menu and rename-dialog state is owned by the
 * caller.
 */
@Composable
fun FavoritesScreen(
    title: String,
    items: List<FavoriteItemUiModel>,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    onBack: () -> Unit,
    onTaskFavoriteClick: (FavoriteItemUiModel) -> Unit,
    onLoadMore: () -> Unit,
    onRemoveFromFavorites: (FavoriteItemUiModel) -> Unit,
    onEditTitle: (FavoriteItemUiModel, String) -> Unit,
    onMbtiFavoriteClick: (FavoriteItemUiModel) -> Unit,
    selectedSourceType: String?,
    onSourceTypeChange: (String?) -> Unit,
) {
    val tabs = remember { FavoritesTab.entries.toList() }
    val initialTabIndex = remember {
        tabs.indexOfFirst { it.sourceType == selectedSourceType }.coerceAtLeast(0)
    }
    val selectedTabIndex: MutableState<Int> = remember { mutableStateOf(initialTabIndex) }
    val tabScrollState = rememberScrollState()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val editingItem: MutableState<FavoriteItemUiModel?> = remember { mutableStateOf(null) }
    val expandedMenuKey: MutableState<String?> = remember { mutableStateOf(null) }

    // Applies the initial filter once and reports the opening of the page.
    LaunchedEffect(Unit) {
        selectInitialTab(
            tabs = tabs,
            initialTabIndex = initialTabIndex,
            tabScrollState = tabScrollState,
            initialTabScrollPx = 0,
            onSourceTypeChange = onSourceTypeChange,
            selectedTabIndex = selectedTabIndex,
        )
    }

    val selectedTab = tabs.getOrNull(selectedTabIndex.value) ?: FavoritesTab.All
    // The view model only switches endpoints for questionnaires, so the other tabs filter here.
    val visibleItems = remember(items, selectedTab) {
        if (selectedTab.sourceType == null) items else items.filter { it.sourceType == selectedTab.sourceType }
    }
    val entries = remember(visibleItems) { buildTimelineEntries(visibleItems) }

    LaunchedEffect(listState, isLoading, isLoadingMore, hasMore) {
        observeLoadMore(listState, isLoading, isLoadingMore, hasMore, onLoadMore)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.background)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        MineFlowTitleBar(title = title, onBack = onBack)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(tabScrollState)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tabs.forEachIndexed { index, tab ->
                FavoritesTabChip(
                    tab = tab,
                    selected = index == selectedTabIndex.value,
                    onClick = {
                        if (index != selectedTabIndex.value) {
                            selectedTabIndex.value = index
                            expandedMenuKey.value = null
                            onSourceTypeChange(tab.sourceType)
                            Tracker.trackWithThirdPartyVendors(
                                "fav_content_open",
                                mapOf("content_type" to tab.trackContentType),
                            )
                            scope.launch { resetListScroll(listState) }
                        }
                    },
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            when {
                isLoading && entries.isEmpty() -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = ColorPalette.theme,
                    )
                }

                entries.isEmpty() -> {
                    MineEmptyState(
                        title = stringResource(
                            if (selectedTab == FavoritesTab.All) R.string.favorites_empty_title
                            else R.string.favorites_empty_filtered
                        ),
                        subtitle = stringResource(R.string.favorites_empty_subtitle),
                    )
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
                    ) {
                        items(
                            count = entries.size,
                            key = { index -> "${entries[index].item.sourceType}_${entries[index].item.sourceId}" },
                        ) { index ->
                            FavoritesScreenItemContent(
                                items = entries,
                                index = index,
                                onItemClick = onTaskFavoriteClick,
                                onRemoveFavorite = onRemoveFromFavorites,
                                onViewTestResultClick = onMbtiFavoriteClick,
                                editingItem = editingItem,
                                expandedMenuKey = expandedMenuKey,
                            )
                        }
                        if (isLoadingMore) {
                            item(key = "loading_more") {
                                FavoritesLoadingMoreItem()
                            }
                        }
                    }
                }
            }
        }
    }

    editingItem.value?.let { item ->
        FavoriteTitleEditDialog(
            initialTitle = item.displayTitle,
            onDismiss = { editingItem.value = null },
            onConfirm = { newTitle ->
                editingItem.value = null
                onEditTitle(item, newTitle)
            },
        )
    }
}

/**
 * Wraps items (already in display order) for the timeline: the date label and anchor dot go on
 * the first item of each date, the source label on the first item of each source type within it.
 */
private fun buildTimelineEntries(items: List<FavoriteItemUiModel>): List<FavoritesTimelineEntry> =
    items.mapIndexed { index, item ->
        val previous = items.getOrNull(index - 1)
        val next = items.getOrNull(index + 1)
        val newDate = previous == null || previous.dateDisplay != item.dateDisplay
        val newSource = newDate || previous?.sourceType != item.sourceType
        FavoritesTimelineEntry(
            item = item,
            showDateLabel = newDate,
            showSourceLabel = newSource,
            dateTrailingIconResId = FavoritesTab.entries.firstOrNull { it.sourceType == item.sourceType }?.iconResId,
            showDateAnchorDot = newDate,
            isLastBeforeNewDateGroup = next == null || next.dateDisplay != item.dateDisplay,
        )
    }

@Composable
private fun FavoritesTabChip(
    tab: FavoritesTab,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) ColorPalette.textPrimary else Color.White)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tab.iconResId?.let { iconRes ->
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (selected) Color.White else ColorPalette.textPrimary,
            )
            Spacer(Modifier.width(4.dp))
        }
        Text(
            text = stringResource(tab.labelRes),
            color = if (selected) Color.White else ColorPalette.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        )
    }
}

/**
 * One favorite on the timeline: the strip on the left, the optional date label, and a card with a
 * "more" menu (rename for chat marks and decision cards, remove for all).
 */
@Composable
internal fun FavoritesTimelineRow(
    entry: FavoritesTimelineEntry,
    onItemClick: () -> Unit,
    onDropdownNicknameClick: () -> Unit,
    isMenuShown: Boolean,
    toggleMenu: () -> Unit,
    closeMenu: () -> Unit,
    onRemoveFavorite: () -> Unit,
    onViewTestResultClick: () -> Unit,
) {
    val item = entry.item
    val canRename = item.sourceType == "CONTENT_MARK" || item.sourceType == "DECISION_CARD"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Max)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MineTimelineStrip(
            showDot = entry.showDateAnchorDot,
            isFirstDotAccent = entry.showDateAnchorDot,
            dotTopPadding = 4.dp,
        )
        Spacer(Modifier.width(9.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = if (entry.isLastBeforeNewDateGroup) 20.dp else 10.dp),
        ) {
            if (entry.showDateLabel) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = item.dateDisplay,
                        color = ColorPalette.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    entry.dateTrailingIconResId?.let { iconRes ->
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            painter = painterResource(iconRes),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = ColorPalette.textPrimary,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .clickable(onClick = onItemClick)
                    .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text = item.displayTitle,
                        modifier = Modifier.weight(1f),
                        color = ColorPalette.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Box {
                        Icon(
                            painter = painterResource(R.drawable.icon_favorites_more),
                            contentDescription = null,
                            modifier = Modifier
                                .size(24.dp)
                                .clickable(onClick = toggleMenu)
                                .padding(4.dp),
                            tint = Color.Unspecified,
                        )
                        DropdownMenu(
                            expanded = isMenuShown,
                            onDismissRequest = closeMenu,
                        ) {
                            if (canRename) {
                                DropdownMenuItem(
                                    text = { Text("修改标题") },
                                    onClick = {
                                        closeMenu()
                                        onDropdownNicknameClick()
                                    },
                                )
                            }
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.favorites_cancel_favorite)) },
                                onClick = onRemoveFavorite,
                            )
                        }
                    }
                }
                val secondLine = item.displaySubtitle.ifBlank { item.displayContent }
                if (secondLine.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = secondLine,
                        color = ColorPalette.textPrimary_alpha60,
                        fontSize = 13.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (item.sourceType == "QUESTIONNAIRE") {
                    Spacer(Modifier.height(10.dp))
                    Box(
                        modifier = Modifier
                            .height(32.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(ColorPalette.theme.copy(alpha = 0.1f))
                            .clickable(onClick = onViewTestResultClick)
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.favorites_view_test_result),
                            color = ColorPalette.theme,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

/** Footer spinner shown while the next page loads. */
@Composable
internal fun FavoritesLoadingMoreItem() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = ColorPalette.theme,
            strokeWidth = 2.dp,
        )
    }
}

@Composable
private fun FavoriteTitleEditDialog(
    initialTitle: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val text = remember { mutableStateOf(initialTitle.take(FAVORITE_TITLE_MAX_LENGTH)) }
    val limitReached = text.value.length >= FAVORITE_TITLE_MAX_LENGTH
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("修改标题") },
        text = {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it.take(FAVORITE_TITLE_MAX_LENGTH) },
                singleLine = true,
                supportingText = if (limitReached) {
                    { Text(stringResource(R.string.favorites_title_limit_reached)) }
                } else {
                    null
                },
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(text.value) },
                enabled = text.value.isNotBlank(),
            ) {
                Text(stringResource(R.string.common_dialog_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_dialog_cancel))
            }
        },
    )
}

/** Sample favorites of every source type, for previews. */
internal fun previewFavoriteItems(): List<FavoriteItemUiModel> = listOf(
    FavoriteItemUiModel(
        sourceType = "TASK",
        sourceId = "101",
        displayTitle = "晨跑 3 公里",
        displayContent = "",
        displaySubtitle = "+1 能量",
        dateDisplay = "2025.3.16",
        createdAt = "2025-03-16T08:30:00",
        taskStatus = 0,
    ),
    FavoriteItemUiModel(
        sourceType = "DECISION_CARD",
        sourceId = "202",
        displayTitle = "考研还是工作",
        displayContent = "先列出两条路各自的最坏情况，再看哪一个你更能承受。",
        displaySubtitle = "",
        dateDisplay = "2025.3.16",
        createdAt = "2025-03-16T07:10:00",
    ),
    FavoriteItemUiModel(
        sourceType = "QUESTIONNAIRE",
        sourceId = "303",
        displayTitle = "认知类型测试",
        displayContent = "INTP",
        displaySubtitle = "逻辑挂逼，一眼看穿底层代码。",
        dateDisplay = "2025.3.15",
        createdAt = "2025-03-15T21:00:00",
        questionnaireId = 13L,
        questionnaireType = "mbti",
    ),
)

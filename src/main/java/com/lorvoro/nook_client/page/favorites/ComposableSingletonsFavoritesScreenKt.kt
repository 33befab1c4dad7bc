/*
 * Holds composable lambdas for the favorites screen as properties of a Kotlin object, so each
 * lambda is created once, when the object is first accessed, and the same instance is handed out
 * on every use. Two of them are slot fillers: emptyPlaceholder draws nothing, and
 * innerTextFieldWrapper just invokes the text field it is given, adding no decoration. The three
 * preview lambdas all call FavoritesScreen with no-op callbacks, no selected source type and both
 * isLoadingMore and hasMore false. They differ only in their data: previewWithItems uses the
 * sample list from previewFavoriteItems, previewEmpty uses an empty list, and previewEmptyLoading
 * pairs an empty list with isLoading true. No property depends on another, so they can be used in
 * any order.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 收藏页面 Composable 单例对象
 *
 * Composable Singletons for Favorites Screen. Cache lambda blocks.
 */
object ComposableSingletonsFavoritesScreenKt {

    /** 加载更多项 */
    val loadingMoreItem: @Composable LazyItemScope.() -> Unit = {
        FavoritesLoadingMoreItem()
    }

    /** 测试结果显示框 */
    val testResultBox: @Composable () -> Unit = {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The surrounding Box fills all the space its caller allows and centers its content,
            // so this label sits in the middle of that area at whatever size it is given. The
            // string is looked up through stringResource, which resolves
            // favorites_view_test_result for the current configuration such as the locale. The
            // label is drawn in ColorPalette.theme at 14sp with medium weight.
            Text(
                text = stringResource(R.string.favorites_view_test_result),
                color = ColorPalette.theme,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }

    /** 空占位 */
    val emptyPlaceholder: @Composable () -> Unit = { }

    /** 搜索框内部包装 */
    val innerTextFieldWrapper: @Composable (innerTextField: @Composable () -> Unit) -> Unit =
        { innerTextField -> innerTextField() }

    // ==================== Preview 相关 ====================

    /** 带数据的预览 */
    val previewWithItems: @Composable () -> Unit = {
        FavoritesScreen(
            title = "我的收藏",
            items = previewFavoriteItems(),
            isLoading = false,
            isLoadingMore = false,
            hasMore = false,
            onBack = {},
            onTaskFavoriteClick = {},
            onLoadMore = {},
            onRemoveFromFavorites = {},
            onEditTitle = { _, _ -> },
            onMbtiFavoriteClick = {},
            selectedSourceType = null,
            onSourceTypeChange = {}
        )
    }

    /** 空列表预览 */
    val previewEmpty: @Composable () -> Unit = {
        FavoritesScreen(
            title = "我的收藏",
            items = emptyList(),
            isLoading = false,
            isLoadingMore = false,
            hasMore = false,
            onBack = {},
            onTaskFavoriteClick = {},
            onLoadMore = {},
            onRemoveFromFavorites = {},
            onEditTitle = { _, _ -> },
            onMbtiFavoriteClick = {},
            selectedSourceType = null,
            onSourceTypeChange = {}
        )
    }

    /** 空加载中预览 */
    val previewEmptyLoading: @Composable () -> Unit = {
        FavoritesScreen(
            title = "我的收藏",
            items = emptyList(),
            isLoading = true,
            isLoadingMore = false,
            hasMore = false,
            onBack = {},
            onTaskFavoriteClick = {},
            onLoadMore = {},
            onRemoveFromFavorites = {},
            onEditTitle = { _, _ -> },
            onMbtiFavoriteClick = {},
            selectedSourceType = null,
            onSourceTypeChange = {}
        )
    }
}

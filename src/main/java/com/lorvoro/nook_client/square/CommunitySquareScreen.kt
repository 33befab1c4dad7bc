package com.lorvoro.nook_client.square

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

private val topicRegex = Regex("#([^#\\s]+)")

/*
 * The square screen composable, which collects the view model's flows and lays
 * out the banners, task list and feed inside a lazy column.
 */
@Composable
fun CommunitySquareScreen(
    viewModel: CommunitySquareViewModel,
    modifier: Modifier = Modifier,
    onGoToLabEntrance: () -> Unit = {},
    onGoToRealmDetail: (RealmItemKt) -> Unit = {},
    onGoToOfficialTaskList: () -> Unit = {},
    onGoToOfficialTaskDetail: (TodayTaskItemKt) -> Unit = {},
    onGoToFeedDetail: (CommunityPostItemKt) -> Unit = {},
    onGoToUserProfile: (CommunityPostItemKt) -> Unit = {}
) {
    // These collectors pause while the lifecycle is below STARTED, so values shown after resuming
    // come from the flows' current state.
    val realmList: State<List<RealmItemKt>> = viewModel.realmList.collectAsStateWithLifecycle()
    val showLabPrompt: State<Boolean> = viewModel.showLabPrompt.collectAsStateWithLifecycle()
    val todayTasks: State<List<TodayTaskItemKt>> = viewModel.todayTasks.collectAsStateWithLifecycle()
    val todayTaskLoading: State<Boolean> = viewModel.todayTaskLoading.collectAsStateWithLifecycle()
    val feedPosts: State<List<CommunityPostItemKt>> = viewModel.feedPosts.collectAsStateWithLifecycle()
    val feedLoading: State<Boolean> = viewModel.feedLoading.collectAsStateWithLifecycle()
    viewModel.feedHasMore.collectAsStateWithLifecycle()

    val listState: LazyListState = rememberLazyListState()

    // Keyed on listState, so the collector survives recomposition. snapshotFlow emits only when
    // the result changes, so CommunitySquareScreenFeedCollector sees true/false transitions rather
    // than every scroll frame.
    LaunchedEffect(listState) {
        // Emits true once the last visible item is within two of the end of the list.
        snapshotFlow {
            val layout: LazyListLayoutInfo = listState.layoutInfo
            val total: Int = layout.totalItemsCount
            // An empty layout reports false, so nothing fires before the first measure.
            if (total == 0) {
                return@snapshotFlow false
            }
            // With rows present but none visible yet, this falls back to 0, so a list of one or
            // two rows reports true at once.
            val lastVisible: Int = layout.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Indexes count every row, including banners, tab bar and footer spinner, not just
            // posts. For example, with 10 rows, a last visible index of 8 gives 8 >= 8, which is
            // true.
            lastVisible >= total - 2
        }.collect(CommunitySquareScreenFeedCollector(viewModel))
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ColorPalette.squarePageBackground)
    ) {
        // The bottom padding lets the last rows scroll 100dp clear of the bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 100.dp)
        ) {
            item {
                topBannerItem(onGoToLabEntrance, onGoToRealmDetail, realmList)
            }
            if (showLabPromptOf(showLabPrompt)) {
                item {
                    LabPromptBanner(onDismiss = { viewModel.dismissLabPrompt() })
                }
            }
            // The task row stays while loading, even with no tasks yet, so the section does not
            // pop in late.
            if (todayTasksOf(todayTasks).isNotEmpty() || todayTaskLoadingOf(todayTaskLoading)) {
                item {
                    todayTasksItem(
                        onGoToOfficialTaskList,
                        onGoToOfficialTaskDetail,
                        todayTasks,
                        todayTaskLoading
                    )
                }
            }

            item {
                CommunitySquareTabBar()
            }

            // An empty feed shows either a spinner or the empty text depending on the loading
            // flag, never both.
            if (feedPostsOf(feedPosts).isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        if (feedLoadingOf(feedLoading)) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = stringResource(R.string.square_feed_empty),
                                color = Color.White.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            } else {
                // The list is read once so the count, content types and item content all use the
                // same snapshot.
                val list: List<CommunityPostItemKt> = feedPostsOf(feedPosts)
                items(
                    count = list.size,
                    contentType = communitySquareContentType(list),
                    itemContent = communitySquareItemContent(
                        list,
                        onGoToFeedDetail,
                        onGoToUserProfile,
                        feedPosts
                    )
                )
                // The footer spinner appears below existing posts while a further page loads.
                if (feedLoadingOf(feedLoading) && feedPostsOf(feedPosts).isNotEmpty()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        }
                    }
                }
            }
        }
    }
}

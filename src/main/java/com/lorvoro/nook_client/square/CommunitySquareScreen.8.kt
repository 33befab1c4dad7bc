package com.lorvoro.nook_client.square

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

/**
 * Navigation is left to the caller: each click hands its item or realm id to a callback instead of
 * being handled here.
 */
@Composable
fun CommunitySquareScreen(
    viewModel: CommunitySquareViewModel,
    modifier: Modifier = Modifier,
    onLabPromptClick: () -> Unit,
    onRealmClick: (RealmItemKt) -> Unit,
    onCreateRealmClick: () -> Unit,
    onTodayTaskClick: (TodayTaskItemKt) -> Unit,
    onPostClick: (CommunityPostItemKt) -> Unit,
    onOpenRealmFeed: (String) -> Unit,
) {
    // Screen state observed from the view model.
    val realms by viewModel.realms.collectAsState()
    // Reading these delegated values recomposes the screen whenever the view model emits a new
    // one.
    val isLoadingRealms by viewModel.isLoadingRealms.collectAsState()

    val todayTasks by viewModel.todayTasks.collectAsState()
    val isLoadingTodayTasks by viewModel.isLoadingTodayTasks.collectAsState()

    val feedPosts by viewModel.feedPosts.collectAsState()
    val isLoadingFeedPosts by viewModel.isLoadingFeedPosts.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()

}

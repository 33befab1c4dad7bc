/*
 * Bridges a Boolean flow to the view model. False values do nothing, and every true value calls
 * loadMoreFeedPosts again, with no deduplication here.
 */
package com.lorvoro.nook_client.square

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收到 true 时请求加载下一页动态。
 */
class LoadMoreFeedPostsCollector(
    private val viewModel: CommunitySquareViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.loadMoreFeedPosts()
        }
    }
}

/*
 * Holds the square screen's state as read-only StateFlows backed by private mutable flows, with
 * each list paired with a loading flag. refreshAll starts the realm, today-task and feed fetches.
 * Each fetch launches its own coroutine, which first cancels and waits for the previous request of
 * the same kind, then writes the result and clears its loading flag in a finally block. The feed
 * is paged by feedPage and feedPageSize, and loadMoreFeedPosts moves to the next page and appends
 * the results.
 */
package com.lorvoro.nook_client.square

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 广场页的 ViewModel：负责域列表、今日任务、广场 Feed 以及「开始体验」提示弹窗状态。
 * 耗时操作均在 viewModelScope 中执行。
 */
class CommunitySquareViewModel(
    private val repository: SquareRepository = defaultSquareRepository()
) : ViewModel() {

    private val _realmList = MutableStateFlow<List<RealmItemKt>>(emptyList())
    val realmList: StateFlow<List<RealmItemKt>> = _realmList

    private val _realmLoading = MutableStateFlow(true)
    val realmLoading: StateFlow<Boolean> = _realmLoading

    private val _todayTasks = MutableStateFlow<List<TodayTaskItemKt>>(emptyList())
    val todayTasks: StateFlow<List<TodayTaskItemKt>> = _todayTasks

    private val _todayTaskLoading = MutableStateFlow(true)
    val todayTaskLoading: StateFlow<Boolean> = _todayTaskLoading

    private val _feedPosts = MutableStateFlow<List<CommunityPostItemKt>>(emptyList())
    val feedPosts: StateFlow<List<CommunityPostItemKt>> = _feedPosts

    /**
     * Starts as true, so loadMoreFeedPosts does nothing until the first feed fetch finishes.
     */
    private val _feedLoading = MutableStateFlow(true)
    val feedLoading: StateFlow<Boolean> = _feedLoading

    private val _feedHasMore = MutableStateFlow(true)
    val feedHasMore: StateFlow<Boolean> = _feedHasMore

    /** 是否显示「开始体验」提示弹窗。 */
    private val _showLabPrompt = MutableStateFlow(false)
    val showLabPrompt: StateFlow<Boolean> = _showLabPrompt

    /** 标记本次进入是否来自引导页。 */
    fun setShowLabPromptFromGuide(fromGuide: Boolean) {
        _showLabPrompt.value = fromGuide
    }

    /** 清除提示标记。 */
    fun dismissLabPrompt() {
        _showLabPrompt.value = false
    }

    /**
     * Current 1-based feed page; a reset sets it back to 1, and loadMoreFeedPosts increments it
     * before fetching.
     */
    private var feedPage = 1
    private val feedPageSize = 10

    /** 上一轮刷新任务，再次刷新时先取消。 */
    private var loadJob: Job? = null

    private var realmJob: Job? = null
    private var taskJob: Job? = null
    private var feedJob: Job? = null

    /** 启动后台任务刷新全部数据，不阻塞 UI；先取消上一轮刷新 */
    fun refreshAll() {
        loadJob?.cancel()
        // Each fetch call launches its own coroutine and returns at once, so the three requests
        // run concurrently rather than one after another.
        loadJob = viewModelScope.launch {
            fetchRealmList()
            fetchTodayTasks()
            fetchFeedPosts(reset = true)
        }
    }

    /** 拉取域列表 */
    fun fetchRealmList() {
        val previous = realmJob
        realmJob = viewModelScope.launch {
            // Waiting for the previous realm request to finish cancelling stops a stale response
            // from overwriting a newer one.
            previous?.cancelAndJoin()
            _realmLoading.value = true
            try {
                _realmList.value = repository.getRealmList() ?: emptyList()
            } finally {
                // Runs on cancellation or failure too, so the loading flag does not stay true
                // after the request ends.
                _realmLoading.value = false
            }
        }
    }

    /** 查询今日任务（前四条） */
    fun fetchTodayTasks() {
        val previous = taskJob
        taskJob = viewModelScope.launch {
            previous?.cancelAndJoin()
            _todayTaskLoading.value = true
            try {
                val list = repository.getTodayTasks()
                // For example, six tasks become the first four, and a null response empties the
                // list.
                _todayTasks.value = list?.take(4) ?: emptyList()
            } finally {
                _todayTaskLoading.value = false
            }
        }
    }

    /** 分页拉取广场 Feed；reset=true 时从第一页重新拉取 */
    fun fetchFeedPosts(reset: Boolean) {
        val previous = feedJob
        feedJob = viewModelScope.launch {
            previous?.cancelAndJoin()
            if (reset) {
                feedPage = 1
                _feedHasMore.value = true
            }
            _feedLoading.value = true
            try {
                val result = repository.getPostsByRealmId(null, feedPage, feedPageSize)
                // A null result leaves the current posts and the hasMore flag unchanged.
                if (result != null) {
                    // When appending, loading page 2 with 10 posts after 10 existing posts gives
                    // 20.
                    _feedPosts.value = if (reset) result.posts else _feedPosts.value + result.posts
                    _feedHasMore.value = result.hasMore
                }
            } finally {
                _feedLoading.value = false
            }
        }
    }

    fun loadMoreFeedPosts() {
        if (!_feedHasMore.value || _feedLoading.value) return
        // Set at once, before the coroutine starts, so a second call in the meantime is rejected
        // by the guard above.
        _feedLoading.value = true
        feedPage += 1
        fetchFeedPosts(reset = false)
    }

    /**
     * 插入一条帖子到广场列表头部。
     */
    fun insertPostAtFront(post: CommunityPostItemKt) {
        // Builds a new list, so the StateFlow sees an unequal value and emits it.
        _feedPosts.value = listOf(post) + _feedPosts.value
    }
}

private fun defaultSquareRepository(): SquareRepository = RetrofitSquareRepository()

/*
 * Holds the post detail screen state in one state flow that every method changes through `update`.
 * `applyPreItem` first fills the post and its image files from a list item. `loadDetail` then
 * replaces them with the repository result. `handleLike` flips the like flag locally and keeps its
 * own count in `likeCountOverride`, which `getDisplayLikeCount` prefers over the post's likes.
 */
package com.lorvoro.nook_client.square

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 帖子详情页 ViewModel：拉取详情、首帧预填、点赞交互（乐观更新）
 */
class PostDetailViewModel(
    private val repository: SquareRepository = defaultRepository()
) : ViewModel() {

    /**
     * `update` applies each change as an atomic copy, so a like tap and a load finishing at the
     * same time do not lose each other's fields.
     */
    private val _uiState = MutableStateFlow(PostDetailUiState())
    val uiState: StateFlow<PostDetailUiState> = _uiState.asStateFlow()

    /** 有效点赞数：override > post.likes > 0 */
    private val effectiveLikeCount: Int
        get() = _uiState.value.likeCountOverride
            ?: _uiState.value.post?.likes
            ?: 0

    /**
     * 首帧预填（从列表 item 拷贝到详情模型），cover 为逗号分隔，映射为 files
     */
    fun applyPreItem(item: CommunityPostItemKt?) {
        if (item == null) return
        _uiState.update {
            it.copy(
                post = item.toPostDetail(),
                files = parseCoverToFiles(item.cover ?: ""),
                loading = it.loading,
                loadError = false
            )
        }
    }

    /**
     * 请求详情接口，更新 post/files 及加载状态
     */
    fun loadDetail(postId: Long) {
        // A non-positive id is reported as a load error at once, without calling the repository.
        if (postId <= 0L) {
            _uiState.update { it.copy(loading = false, loadError = true) }
            return
        }
        _uiState.update { it.copy(loading = true, loadError = false) }
        viewModelScope.launch {
            val result = repository.getPostDetail(postId)
            _uiState.update {
                it.copy(
                    post = result.post,
                    files = result.files,
                    loading = false,
                    loadError = result.loadError,
                    likeCount = result.post?.likes ?: it.likeCount,
                    commentCount = result.post?.comments ?: it.commentCount
                )
            }
        }
    }

    /**
     * 点赞：不请求接口，乐观更新（切换 isLiked，likeCountOverride ±1）
     */
    fun handleLike() {
        // This does nothing until a post is present, from either `applyPreItem` or `loadDetail`.
        val postId = _uiState.value.post?.id ?: return
        _uiState.update {
            val nextLiked = !it.isLiked
            // Example: with no override and `post.likes` of 5, liking gives 6 and unliking again
            // gives 5. The count never drops below 0.
            val currentCount = it.likeCountOverride ?: it.post?.likes ?: 0
            val nextCount = if (nextLiked) currentCount + 1 else (currentCount - 1).coerceAtLeast(0)
            it.copy(isLiked = nextLiked, likeCountOverride = nextCount)
        }
    }

    /**
     * 当前展示的点赞数（供 UI 绑定）
     */
    fun getDisplayLikeCount(): Int = effectiveLikeCount

    companion object {
        private fun defaultRepository(): SquareRepository =
            RetrofitSquareRepository()
    }
}

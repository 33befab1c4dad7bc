/*
 * Post screen state that starts out loading, with no post or files, zero counts and not liked,
 * until the copy-based data class is filled in.
 */
package com.lorvoro.nook_client.square

data class PostDetailUiState(
    val post: PostDetailKt? = null,
    val files: List<PostDetailFileItemKt> = emptyList(),
    val loading: Boolean = true,
    val loadError: Boolean = false,
    val likeCount: Int = 0,
    val likeCountOverride: Int? = null,
    val isLiked: Boolean = false,
    val commentCount: Int = 0
)

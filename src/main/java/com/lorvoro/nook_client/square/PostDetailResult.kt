/*
 * Pairs a post that may be null with its file list and a load-error flag.
 */
package com.lorvoro.nook_client.square

data class PostDetailResultKt(
    val post: PostDetailKt?,
    val files: List<PostDetailFileItemKt>,
    val loadError: Boolean
)

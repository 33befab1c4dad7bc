/*
 * One post attachment: image URL, sort position, optional type and video URL.
 */
package com.lorvoro.nook_client.square

data class PostDetailFileItemKt(val imageUrl: String, val sortOrder: Int, val type: Int? = null, val videoUrl: String? = null)

/*
 * Reads a video's duration in milliseconds from its metadata, for a content Uri or a path or URL
 * string; it returns 0 for any source it cannot open or read.
 */
package com.lorvoro.nook_client.baselib.customViews

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

internal suspend fun loadVideoDuration(videoSource: Any, ctx: Context): Long {
	val retriever = MediaMetadataRetriever()
	return try {
		when (videoSource) {
			is Uri -> {
				// A null descriptor returns 0 early, and the finally block still releases the
				// retriever.
				val fd = ctx.contentResolver.openFileDescriptor(videoSource, "r")
					?: return 0L
				fd.use {
					retriever.setDataSource(it.fileDescriptor)
				}
			}
			
			is String -> {
				// Strings starting with http use the overload that takes headers, here an empty
				// map.
				if (videoSource.startsWith("http")) {
					retriever.setDataSource(videoSource, HashMap())
				} else {
					retriever.setDataSource(videoSource)
				}
			}
			
			else -> return 0L
		}
		
		val durationStr =
			retriever.extractMetadata(
				MediaMetadataRetriever.METADATA_KEY_DURATION
			)
		
		// Missing or non-numeric metadata also gives 0.
		durationStr?.toLongOrNull() ?: 0L
	} catch (e: Exception) {
		e.printStackTrace()
		0L
	} finally {
		// A failed release is only logged, so the result is kept.
		try {
			retriever.release()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
}

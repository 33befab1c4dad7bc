/*
 * Runs the optional load-finished callback on the main thread; a null callback does nothing.
 */
package com.lorvoro.nook_client.baselib.customViews

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在主线程上回调 onFrameLoadFinished，通知帧加载结束
 */
internal suspend fun VideoFrameView.VideoFrameExtractor.notifyFrameLoadFinished(
	onFrameLoadFinished: (() -> Unit)?
) {
	withContext(Dispatchers.Main) { onFrameLoadFinished?.invoke() }
}

/*
 * Ends a frame extraction on the main thread, where the finished flag and the end callback are
 * handled.
 */
package com.lorvoro.nook_client.baselib.customViews

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 结束帧提取流程，只有协程处于活跃状态时才标记完成状态并触发结束回调。
 *
 * @param onEnd  所有帧提取完成后的回调函数，可选
 */
internal suspend fun VideoFrameView.VideoFrameExtractor.finishFrameLoad(
	onEnd: (() -> Unit)?
) {
	withContext(Dispatchers.Main) {
		// A cancelled job leaves loadFinished false and skips onEnd.
		if (isActive) {
			loadFinished = true
			onEnd?.invoke()
		}
	}
}

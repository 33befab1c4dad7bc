package com.lorvoro.nook_client.baselib.customViews

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * 提取第 i 帧，将结果存入帧列表，并通过 onFrameLoaded 回调返回索引与 Bitmap。
 *
 * 每帧相隔 intervalMs 毫秒，拿到结果后检查协程是否仍活跃再写入列表；仅在 Bitmap 非空时执行回调。
 *
 * @param scope   当前子协程作用域，用于检测取消状态
 * @param i       帧索引
 * @param intervalMs 帧间隔（毫秒）
 * @param onFrameLoaded 帧加载完成后的回调，包含索引与 Bitmap
 */
internal suspend fun VideoFrameView.VideoFrameExtractor.loadChildFrame(
	scope: CoroutineScope,
	i: Int,
	intervalMs: Long,
	onFrameLoaded: ((Int, Bitmap?) -> Unit)?
) {
	if (!scope.coroutineContext.isActive){
		return
	}
	// timeUs is in microseconds: i=3 with intervalMs=500 gives 1,500,000. The Long multiplication
	// avoids Int overflow.
	loadSingleFrame(
		videoSource = videoSource,
		timeUs = i.toLong() * intervalMs * 1000
	) { bitmap ->
		if (scope.coroutineContext.isActive) {
			// Skips the write if frameList was cleared or is shorter than expected; the callback
			// still fires.
			if (i < frameList.size) {
				frameList[i] = bitmap
			}
			bitmap?.let {
				onFrameLoaded?.invoke(i, it)
			}
		}
	}
}

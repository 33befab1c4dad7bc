/*
 * Sizes the frame list ahead of extraction so each frame can later be written by its index.
 */
package com.lorvoro.nook_client.baselib.customViews

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 预先向帧列表填入固定数量的 null 占位项，记录预估总帧数，并回调 onPrepared。
 *
 * @param expectedFrameCount 预期提取的帧总数
 * @param onPrepared 帧列表准备完成后的回调，参数为预期帧总数，可选
 */
internal suspend fun VideoFrameView.VideoFrameExtractor.prepareFrameList(
	expectedFrameCount: Int,
	onPrepared: ((Int) -> Unit)?
) {
	withContext(Dispatchers.Main) {
		estimatedFrameCount = expectedFrameCount
		// addAll appends, so slot i matches frame i only when the list starts empty; for example,
		// 5 frames give slots 0 to 4.
		frameList.addAll(MutableList(expectedFrameCount) { null })
		onPrepared?.invoke(expectedFrameCount)
	}
}

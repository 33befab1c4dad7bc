/*
 * Puts the extractor back to an empty, unfinished state before a new load.
 */
package com.lorvoro.nook_client.baselib.customViews

/**
 * 清空帧列表，重置预估帧总数为 0，并标记帧还未全部加载完成。
 */
internal suspend fun VideoFrameView.VideoFrameExtractor.clearFrameState() {
	frameList.clear()
	estimatedFrameCount = 0
	loadFinished = false
}

package com.lorvoro.nook_client.baselib.customViews

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在主线程上将单帧 Bitmap 传递给 onResult 回调。
 *
 * @param bmp  单帧 Bitmap，可能为 null
 * @param onResult 接受 Bitmap 的回调，在主线程上执行
 */
suspend fun deliverSingleFrame(
	bmp: Bitmap?,
	onResult: (Bitmap?) -> Unit
) {
	// onResult always runs on Main, even when bmp is null.
	withContext(Dispatchers.Main) { onResult(bmp) }
}

/*
 * Loads the current ring buffer snapshot by writing through the caller's two Compose states.
 */
package com.lorvoro.nook_client.debug

import androidx.compose.runtime.MutableState

/** 拉取当前环形缓冲快照 */

suspend fun initialLogcatLoad(
    linesLoading: MutableState<Boolean>,
    rawLines: MutableState<List<String>>,
) {
    loadCurrent({ linesLoading.value = it }, { rawLines.value = it })
}

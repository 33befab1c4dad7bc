package com.lorvoro.nook_client.baselib.voice

/**
 * ASR 引擎识别结果
 * @param text 识别的文本（中间结果或最终结果）
 * @param isFinal 是否为最终结果
 */
data class ASRResult(
    val text: String,
    val isFinal: Boolean
)

package com.lorvoro.nook_client.baselib.voice

import java.io.File

/**
 * 统一语音结果
 * @param text 识别的文本
 * @param audioFile 音频文件（如果保存了音频）
 * @param duration 录音时长（毫秒）
 */
data class VoiceInputResult(
    val text: String,
    val audioFile: File?,
    val duration: Long
)

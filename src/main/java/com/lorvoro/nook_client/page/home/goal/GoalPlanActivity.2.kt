package com.lorvoro.nook_client.page.home.goal

import android.content.Context
import com.lorvoro.nook_client.baselib.voice.VoiceInputService

/** 开始录音。 */
private fun startVoiceRecording(voiceService: VoiceInputService, context: Context) {
    voiceService.start(context, false)
}

/** 结束录音：转写结果缺失时回退到 [lastText]，再按文本是否为空分别回调。 */
private fun finishVoiceRecording(
    voiceService: VoiceInputService,
    lastText: String,
    onEmpty: () -> Unit,
    onText: () -> Unit
) {
    voiceService.stop { result ->
        val text = result.getOrNull()?.text?.trim() ?: lastText.trim()
        if (text.isBlank()) onEmpty() else onText()
    }
}

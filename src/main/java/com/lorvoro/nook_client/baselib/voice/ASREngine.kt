package com.lorvoro.nook_client.baselib.voice

import android.content.Context

/**
 * 语音识别引擎抽象，由 [VoiceInputServiceImpl] 编排。
 *
 * 生命周期：prepare() → startRecognition() → feedAudioData()… → stopRecognition() → dispose()
 *
 * 回调可能在任意线程触发，由调用方自行切换线程。
 */
interface ASREngine {
    /** 中间识别结果 */
    var onPartialResult: ((ASRResult) -> Unit)?

    /** 最终识别结果（stopRecognition 之后触发） */
    var onFinalResult: ((ASRResult) -> Unit)?

    /** 引擎错误 */
    var onError: ((VoiceInputError) -> Unit)?

    /** 引擎诊断日志 */
    var onLog: ((String) -> Unit)?

    /** 音频电平（0~1），仅自管麦克风的引擎需要上报 */
    var onAudioLevel: ((Float) -> Unit)?

    /**
     * 引擎是否自己管理麦克风。为 false 时由 [AudioCaptureManager] 采集 PCM，
     * 再通过 [feedAudioData] 喂给引擎。
     */
    val managesOwnAudio: Boolean get() = false

    /** 预热引擎 */
    fun prepare(context: Context, language: String)

    /** 开始一次识别会话 */
    fun startRecognition(context: Context)

    /** 喂入 PCM 16-bit 音频数据 */
    fun feedAudioData(buffer: ShortArray, size: Int)

    /** 结束识别，随后通过 [onFinalResult] 或 [onError] 回调结果 */
    fun stopRecognition()

    /** 释放资源，之后不再回调结果 */
    fun dispose()
}

/*
 * Models voice-input failures as one Exception hierarchy: three parameterless objects for
 * permission or availability problems, and three data classes wrapping an underlying exception.
 * The message getter maps each case to a user-facing string.
 */
package com.lorvoro.nook_client.baselib.voice

/**
 * 语音输入错误类型
 */
sealed class VoiceInputError: Exception() {
    object MicrophonePermissionDenied : VoiceInputError()

    object SpeechRecognitionPermissionDenied : VoiceInputError()

    object SpeechRecognitionUnavailable : VoiceInputError()

    /**
     * The wrapped exception is kept only in this field and is not passed to Exception() as a
     * cause.
     */
    data class EngineError(val error: Exception) : VoiceInputError()

    data class AudioCaptureError(val error: Exception) : VoiceInputError()

    data class AudioFileSaveError(val error: Exception) : VoiceInputError()

    /**
     * 获取错误消息
     */
    override val message: String
        get() {
            // This when has no else, so adding a subtype fails to compile until it gets its own
            // message branch.
            return when (this) {
                is MicrophonePermissionDenied -> "麦克风权限被拒绝"
                is SpeechRecognitionPermissionDenied -> "语音识别权限被拒绝"
                is SpeechRecognitionUnavailable -> "语音识别不可用"
                is EngineError -> "识别引擎错误: ${error.message}"
                is AudioCaptureError -> "音频采集错误: ${error.message}"
                is AudioFileSaveError -> "音频保存错误: ${error.message}"
            }
        }
}

/*
 * Runs one voice-input session at a time, with an engine doing speech recognition while a capture
 * manager records the microphone and feeds its buffers to the engine. When the engine manages its
 * own audio, the capture manager is skipped. Public calls and engine callbacks move a single state
 * flow through Idle/Error, Preparing, Ready, Recording, Finishing and back to Idle. Each callback
 * acts according to the current state. stop() stores a one-shot result callback and the capture
 * result, which completeStop() consumes, and a 10-second timer is the fallback if the engine never
 * finishes.
 */
package com.lorvoro.nook_client.baselib.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.lorvoro.nook_client.baselib.utils.LogUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * VoiceInputService 核心实现，负责编排 ASREngine + AudioCaptureManager，
 * 维护对外状态机并通过 StateFlow 发布。
 *
 * 生命周期：prepare() → [Ready] → start() → stop()/cancel()
 *
 * 所有面向外部的状态变更和回调均切换到主线程。
 */
internal class VoiceInputServiceImpl(
    private val engine: ASREngine,
    private val captureManager: AudioCaptureManager = AudioCaptureManager()
) : VoiceInputService {

    // ── StateFlow ────────────────────────────────────────────────────────

    private val _state = MutableStateFlow<VoiceInputState>(VoiceInputState.Idle)
    /**
     * Read-only view of the state machine. Writes go only through setState().
     */
    override val state: StateFlow<VoiceInputState> = _state.asStateFlow()

    private val _partialText = MutableStateFlow("")
    override val partialText: StateFlow<String> = _partialText.asStateFlow()

    private val _audioLevel = MutableStateFlow(0f)
    /**
     * Fed from the capture manager's level flow, or from the engine's own level callback when it
     * manages audio, and reset to 0 whenever a session ends.
     */
    override val audioLevel: StateFlow<Float> = _audioLevel

    // ── 配置与状态 ────────────────────────────────────────────────────────

    override var onLog: ((String) -> Unit)? = null
    /**
     * Applied to both partial and final text. When it is null, the engine text is used unchanged.
     */
    private var postProcessor: TextPostProcessor? = null

    // 当前会话参数
    private var saveAudio: Boolean = true
    /**
     * Remembered so that start() from Idle or Error can prepare with the last language passed to
     * prepare().
     */
    private var currentLanguage: String = "zh-CN"
    /**
     * Set by stop(). It is invoked once, by completeStop() or onError, then cleared. cancel()
     * clears it without invoking it.
     */
    private var stopCallback: ((Result<VoiceInputResult>) -> Unit)? = null
    /**
     * Audio file and duration taken at stop() time. completeStop() consumes it, or computes its
     * own when this is null.
     */
    private var pendingCaptureResult: Pair<File?, Long>? = null
    /**
     * Set only once the engine has started. For example, a stop 3,500 ms later gives a duration of
     * 3500.
     */
    private var recordingStartMs: Long = 0
    /**
     * Replaced on each stop(). Its Finishing check makes it a no-op once the session has already
     * completed or been cancelled.
     */
    private var stopTimeoutJob: Job? = null

    // 协程作用域
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ── 初始化 ────────────────────────────────────────────────────────────

    init {
        // Installed before any call can reach the engine, so no event from the first session is
        // missed.
        setupEngineCallbacks()
        setupCaptureCallbacks()
        // 同步 captureManager 的音频电平
        mainScope.launch {
            captureManager.audioLevel.collect { level ->
                _audioLevel.value = level
            }
        }
    }

    // ── 公开 API ──────────────────────────────────────────────────────────

    override fun prepare(context: Context, language: String) {
        // Preparing is allowed only from Idle or Error. A repeat call while Preparing, Ready or
        // Recording returns silently.
        if (_state.value !is VoiceInputState.Idle &&
            _state.value !is VoiceInputState.Error
        ) return

        currentLanguage = language
        setState(VoiceInputState.Preparing)
        mainScope.launch {
            engine.prepare(context, language)
            // onError or cancel may already have changed the state while the engine was preparing;
            // this check keeps Ready from overwriting it.
            if (_state.value is VoiceInputState.Preparing) {
                setState(VoiceInputState.Ready)
                log("引擎预热完成，language=$language")
            }
        }
    }

    override fun start(context: Context, saveAudio: Boolean) {
        this.saveAudio = saveAudio

        // Only Ready starts at once. Idle or Error chains a prepare, and every other state is
        // ignored.
        when (_state.value) {
            is VoiceInputState.Ready -> {
                startCapture(context)
            }

            is VoiceInputState.Idle, is VoiceInputState.Error -> {
                // 未预热，先 prepare 再 start
                prepare(context, currentLanguage)
                // 等待状态变为 Ready 后自动 start（出错则放弃）
                mainScope.launch {
                    // Ready, Error or an Idle set by cancel ends the wait.
                    val s = state.first {
                        it is VoiceInputState.Ready || it is VoiceInputState.Error || it is VoiceInputState.Idle
                    }
                    // Error or Idle means prepare failed or cancel ran while waiting, so capture
                    // is abandoned.
                    if (s is VoiceInputState.Ready) {
                        startCapture(context)
                    }
                }
            }

            else -> log("start() 忽略：当前状态 ${_state.value.displayName}")
        }
    }

    override fun stop(onResult: (Result<VoiceInputResult>) -> Unit) {
        // Outside Recording the caller gets an immediate failure and no state changes.
        if (_state.value !is VoiceInputState.Recording) {
            log("stop() 忽略：当前状态 ${_state.value.displayName}")
            onResult(Result.failure(Exception("未在录音中")))
            return
        }

        log("stop() 调用，录音时长=${System.currentTimeMillis() - recordingStartMs}ms partialLen=${_partialText.value.length}")
        // Stored before Finishing is set, so an engine callback triggered by stopRecognition()
        // already finds the callback.
        this.stopCallback = onResult
        setState(VoiceInputState.Finishing)

        // 先停止录音捕获，保留文件路径
        pendingCaptureResult = if (engine.managesOwnAudio) {
            // 引擎自管麦克风，AudioCaptureManager 未录制，手动构造时长，文件为 null
            Pair(null, System.currentTimeMillis() - recordingStartMs)
        } else {
            // Stopped before the engine, so recording ends first and its file and duration are
            // kept for the result.
            captureManager.stopCapture()
        }

        // 再停止引擎识别（会走最终结果或错误回调）
        engine.stopRecognition()

        // 兜底：若 10 秒后仍在 Finishing，强制完成
        stopTimeoutJob?.cancel()
        // If neither a final result nor an error completes the stop within 10,000 ms, the last
        // partial text becomes the final text.
        stopTimeoutJob = mainScope.launch {
            delay(10_000)
            if (_state.value is VoiceInputState.Finishing) {
                LogUtil.w("NOOK_VOICE", "[VoiceInputService] stop 超时，强制完成 partialLen=${_partialText.value.length}")
                completeStop(_partialText.value)
            }
        }
    }

    override fun cancel() {
        log("cancel() 调用，prevState=${_state.value.displayName} partialLen=${_partialText.value.length}")
        // Idle is set first, so a late onError falls into its ignored Idle branch and a late final
        // result fails the Finishing check.
        setState(VoiceInputState.Idle)
        engine.dispose()
        // 引擎不自管麦克风时才 cancel AudioCaptureManager
        if (!engine.managesOwnAudio) {
            captureManager.cancelCapture()
        }
        stopCallback = null
        pendingCaptureResult = null
        _partialText.value = ""
        _audioLevel.value = 0f
    }

    override fun setPostProcessor(processor: TextPostProcessor?) {
        postProcessor = processor
    }

    // ── 内部实现 ──────────────────────────────────────────────────────────

    private fun startCapture(context: Context) {
        // Any exception from starting capture or recognition ends in Error with AudioCaptureError.
        try {
            if (engine.managesOwnAudio) {
                // 引擎自己管麦克风，AudioCaptureManager 跳过
                // 直接桥接引擎音频电平，波形动画保持活跃
                engine.onAudioLevel = { level -> _audioLevel.value = level }
                log("引擎自管麦克风，跳过 AudioCaptureManager")
            } else {
                captureManager.startCapture(
                    saveAudio = saveAudio,
                    cacheDir = context.cacheDir
                )
                log("AudioCaptureManager 已启动")
            }
            engine.startRecognition(context)
            // startRecognition 失败时引擎会触发 onError 设置 Error 状态
            // 此时不应继续设置 Recording，直接返回
            if (_state.value is VoiceInputState.Error) return
            // Taken after the engine started, so the duration excludes engine start-up time.
            recordingStartMs = System.currentTimeMillis()
            setState(VoiceInputState.Recording)
            log("录音启动，saveAudio=$saveAudio")
        } catch (e: Exception) {
            log("startCapture 异常: ${e.message}")
            setState(VoiceInputState.Error(VoiceInputError.AudioCaptureError(e)))
        }
    }

    private fun setupEngineCallbacks() {
        // Updated in any state, with post-processing applied the same way as for final text.
        engine.onPartialResult = { result ->
            // 立即更新中间结果（经 post-process 后）
            val displayText = postProcessor?.process(result.text) ?: result.text
            _partialText.value = displayText
        }

        // A final result outside Finishing is dropped. Only a result that follows stop() completes
        // the session.
        engine.onFinalResult = { result ->
            if (_state.value is VoiceInputState.Finishing) {
                val finalText = postProcessor?.process(result.text) ?: result.text
                completeStop(finalText)
            }
        }

        // The current state decides how an error is handled: during Finishing it ends with empty
        // text, after cancel it is ignored, and otherwise it becomes Error.
        engine.onError = { error ->
            when (_state.value) {
                is VoiceInputState.Finishing -> {
                    // stop 期间的错误按无识别结果完成
                    log("stop 完成（未识别到语音）: ${error.message}")
                    completeStop("")
                }

                is VoiceInputState.Idle -> {
                    // cancel 后 onError 迟到，忽略（避免设置幽灵 Error 状态）
                    log("onError 忽略（cancel 后）: ${error.message}")
                }

                else -> {
                    log("引擎报错（状态: ${_state.value.displayName}）: ${error.message}")
                    // The capture manager is only running while Recording and only when the engine
                    // uses it.
                    if (_state.value is VoiceInputState.Recording && !engine.managesOwnAudio) {
                        captureManager.cancelCapture()
                    }
                    _audioLevel.value = 0f
                    setState(VoiceInputState.Error(error))
                    // Launched on the main scope, then cleared so the callback can fire at most
                    // once.
                    mainScope.launch {
                        stopCallback?.invoke(Result.failure(error))
                        stopCallback = null
                    }
                }
            }
        }

        // Engine log lines are forwarded to onLog on the main thread.
        engine.onLog = { msg -> mainScope.launch { onLog?.invoke(msg) } }
    }

    private fun setupCaptureCallbacks() {
        // Each captured buffer goes straight to the engine together with its valid size.
        captureManager.onAudioBuffer = { buffer, size ->
            engine.feedAudioData(buffer, size)
        }
    }

    /**
     * Completes the session with the given text. It is reached from a final result, from an error
     * during Finishing, or from the timeout.
     */
    private fun completeStop(text: String) {
        // Retrieve pending result (or grab it now if stop was not called explicitly)
        val (audioFile, durationMs) = pendingCaptureResult ?: if (engine.managesOwnAudio) {
            // Fallback duration when stop() stored no capture result. For example, a start at
            // 1,000 and completion at 4,200 give 3200 ms.
            Pair(null, System.currentTimeMillis() - recordingStartMs)
        } else {
            captureManager.stopCapture()
        }
        // Cleared so the next session cannot reuse this file or duration.
        pendingCaptureResult = null

        _partialText.value = ""
        _audioLevel.value = 0f
        // Idle is set before the callback is launched, so the callback already sees the session
        // ended.
        setState(VoiceInputState.Idle)

        val result = VoiceInputResult(
            text = text,
            audioFile = audioFile,
            duration = durationMs
        )
        log("completeStop textLen=${text.length} duration=${durationMs}ms hasFile=${audioFile != null}")
        // 在主线程回调
        mainScope.launch {
            stopCallback?.invoke(Result.success(result))
            stopCallback = null
        }
    }

    private fun setState(newState: VoiceInputState) {
        // On the main thread the value changes immediately. From other threads it is posted, so
        // reads right after may still show the old state.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            _state.value = newState
        } else {
            mainScope.launch { _state.value = newState }
        }
    }

    private fun log(msg: String) {
        // Every message goes to the log and, on the main thread, to onLog with a prefix.
        LogUtil.i("NOOK_VOICE", "[VoiceInputService] $msg")
        mainScope.launch { onLog?.invoke("[Service] $msg") }
    }

    /**
     * Returns true only when RECORD_AUDIO has been granted to the given context.
     */
    private fun hasMicrophonePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
}

/*
 * Records 16 kHz mono 16-bit PCM from the microphone on an IO coroutine, passes each chunk it
 * reads to onAudioBuffer, can also append it to a WAV file, and publishes a loudness level from 0
 * to 1. Call startCapture first: it builds the recorder, writes a header whose size fields are
 * zero, and starts the read loop. stopCapture or cancelCapture then cancel the loop, release the
 * recorder and close the stream under the same lock the loop holds while writing. stopCapture then
 * sets the header sizes from the file length and returns the file, while cancelCapture deletes it.
 */
package com.lorvoro.nook_client.baselib.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.lorvoro.nook_client.baselib.utils.LogUtil
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 音频采集管理器
 * 使用 Android AudioRecord API 直接采集原始 PCM 音频，
 * 每次 PCM 数据就绪后通过 [onAudioBuffer] 回调投递给调用方。
 */
class AudioCaptureManager {
    companion object {
        private const val TAG = "NOOK_VOICE"
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }

    private var audioRecord: AudioRecord? = null
    private var captureJob: Job? = null
    private var audioFile: File? = null
    private var outputStream: FileOutputStream? = null
    /**
     * Reset to 0 by both stopCapture and cancelCapture, so observers see silence once capture
     * ends.
     */
    private val _audioLevel = MutableStateFlow(0f)
    val audioLevel: StateFlow<Float> = _audioLevel
    /**
     * The SupervisorJob scope is never cancelled itself; only captureJob is, so the manager can be
     * started again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var startTimeMs: Long = 0L
    /**
     * Size in bytes: twice the platform minimum, but never under 3200 bytes (1600 samples, 100 ms
     * at 16 kHz). For example, a minimum of 1280 gives 2560, so 3200 is used.
     */
    private val bufferSize = maxOf(
        AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT) * 2,
        SAMPLE_RATE / 10 * 2 // 至少 100ms buffer
    )

    /**
     * 每次 PCM 数据就绪后的回调。
     * 回调在协程 IO 线程中调用。
     */
    var onAudioBuffer: ((buffer: ShortArray, size: Int) -> Unit)? = null

    /**
     * 开始音频采集
     *
     * @param saveAudio 是否保存音频文件到本地（WAV 格式）
     * @param cacheDir  音频文件缓存目录
     */
    @SuppressLint("MissingPermission")
    fun startCapture(saveAudio: Boolean, cacheDir: File) {
        // A construction failure is logged and the original exception is rethrown to the caller
        // unchanged.
        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
            )
        } catch (e: Exception) {
            LogUtil.e(TAG, "[AudioCapture] AudioRecord 构造异常 sampleRate=$SAMPLE_RATE bufferSize=$bufferSize", e)
            throw e
        }
        // Releases the native recorder before throwing, and audioRecord is not assigned.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            LogUtil.e(TAG, "[AudioCapture] AudioRecord 初始化失败 state=${record.state} sampleRate=$SAMPLE_RATE bufferSize=$bufferSize")
            record.release()
            throw IllegalStateException("AudioRecord 初始化失败")
        }
        audioRecord = record

        if (saveAudio) {
            val tempFile = File(cacheDir, "voice_${System.currentTimeMillis()}.wav")
            audioFile = tempFile
            val stream = FileOutputStream(tempFile)
            outputStream = stream
            // The data size is written as 0 here; fixWavHeader rewrites it once the real length is
            // known.
            writeWavHeader(stream, 0)
        }

        // Used for the first-frame latency log and for the duration that stop and cancel report.
        startTimeMs = System.currentTimeMillis()
        record.startRecording()
        LogUtil.i(TAG, "[AudioCapture] startCapture sampleRate=$SAMPLE_RATE bufferSize=$bufferSize saveAudio=$saveAudio file=${audioFile?.absolutePath ?: "-"}")

        captureJob = scope.launch {
            // Holds bufferSize / 2 samples, the same number of bytes, e.g. 3200 bytes gives 1600
            // shorts. The array is reused on every read, so the callback must copy any data it
            // keeps.
            val buffer = ShortArray(bufferSize / 2)
            var firstFrameReceived = false
            while (isActive) {
                val size = record.read(buffer, 0, buffer.size)
                // A read of 0 just loops again; a negative error code ends the loop below.
                if (size > 0) {
                    if (!firstFrameReceived) {
                        firstFrameReceived = true
                        LogUtil.i(TAG, "[AudioCapture] 首个 PCM 帧抵达，size=$size（${System.currentTimeMillis() - startTimeMs}ms after start）")
                    }
                    // 投递给回调方
                    onAudioBuffer?.invoke(buffer, size)
                    // 同时写入本地文件
                    synchronized(this@AudioCaptureManager) {
                        // After stop or cancel closes the stream and sets it to null under this
                        // lock, later chunks are no longer written.
                        outputStream?.let { stream ->
                            writeShortArrayToStream(stream, buffer, size)
                        }
                    }
                    // Called only when size > 0, so updateAudioLevel never divides by zero.
                    updateAudioLevel(buffer, size)
                } else if (size < 0) {
                    LogUtil.w(TAG, "[AudioCapture] AudioRecord.read 返回错误码 $size，停止采集")
                    break
                }
            }
            if (!firstFrameReceived) {
                LogUtil.w(TAG, "[AudioCapture] 采集协程结束但从未读到任何 PCM 数据（可能被静音/麦克风被占用）")
            }
        }
    }

    /**
     * 停止音频采集
     *
     * @return Pair<AudioFile?, Duration> 音频文件（若没有保存则为 null）和时长（毫秒）
     */
    fun stopCapture(): Pair<File?, Long> {
        // Cancellation is cooperative: the loop notices it only at its next isActive check,
        // between reads.
        captureJob?.cancel()
        captureJob = null

        runCatching { audioRecord?.stop() }
            .onFailure { LogUtil.w(TAG, "[AudioCapture] audioRecord.stop 异常: ${it.message}") }
        audioRecord?.release()
        audioRecord = null

        val duration = System.currentTimeMillis() - startTimeMs
        startTimeMs = 0L

        // The file reference is kept before the field is cleared, so the header can be fixed after
        // the stream is closed.
        val file = audioFile
        synchronized(this) {
            outputStream?.close()
            outputStream = null
        }
        audioFile = null

        // Runs after the stream is closed, so file.length() counts every sample that was written.
        file?.let { fixWavHeader(it) }

        _audioLevel.value = 0f
        LogUtil.i(TAG, "[AudioCapture] stopCapture duration=${duration}ms file=${file?.absolutePath ?: "-"} size=${file?.length() ?: 0}B")
        return Pair(file, duration)
    }

    /**
     * 取消录音并删除录音文件
     */
    fun cancelCapture() {
        // Uses 0 when nothing was started, so a stray cancel does not report time since the epoch.
        val duration = if (startTimeMs > 0) System.currentTimeMillis() - startTimeMs else 0L
        captureJob?.cancel()
        captureJob = null

        runCatching { audioRecord?.stop() }
            .onFailure { LogUtil.w(TAG, "[AudioCapture] audioRecord.stop 异常(cancel): ${it.message}") }
        audioRecord?.release()
        audioRecord = null

        synchronized(this) {
            outputStream?.close()
            outputStream = null
        }

        startTimeMs = 0L

        // Gives false when no file was being saved.
        val deleted = audioFile?.delete() ?: false
        LogUtil.i(TAG, "[AudioCapture] cancelCapture duration=${duration}ms deletedFile=$deleted")
        audioFile = null
        _audioLevel.value = 0f
    }

    /**
     * 更新音频级别（RMS归一化）
     */
    private fun updateAudioLevel(buffer: ShortArray, size: Int) {
        // Each sample is scaled into [-1, 1), squared, averaged and square-rooted, then multiplied
        // by 10 and clamped. A steady amplitude of 1638 gives an RMS of about 0.05 and a level of
        // 0.5; any RMS of 0.1 or more gives 1.
        var sum = 0.0
        for (i in 0 until size) {
            val normalizedValue = buffer[i] / 32768.0
            sum += normalizedValue * normalizedValue
        }
        val rms = sqrt(sum / size)
        val level = (rms.toFloat() * 10f).coerceIn(0f, 1f)
        _audioLevel.value = level
    }

    /**
     * Builds the standard 44-byte PCM WAV header in little-endian order: format tag 1 (PCM), 1
     * channel, 16 kHz, 16 bits per sample.
     */
    private fun writeWavHeader(outputStream: FileOutputStream, dataSize: Int) {
        val header = ByteArray(44)
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)

        buffer.put("RIFF".toByteArray())
        // 36 is the 44-byte header minus the 8 bytes of the RIFF id and this size field.
        buffer.putInt(dataSize + 36)
        buffer.put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray())
        buffer.putInt(16)
        buffer.putShort(1.toShort())
        buffer.putShort(1.toShort())
        buffer.putInt(SAMPLE_RATE)
        // Byte rate: 16000 samples × 2 bytes = 32000 bytes per second; block align below is 2
        // bytes.
        buffer.putInt(SAMPLE_RATE * 1 * 16 / 8)
        buffer.putShort((1 * 16 / 8).toShort())
        buffer.putShort(16.toShort())
        buffer.put("data".toByteArray())
        buffer.putInt(dataSize)

        outputStream.write(header)
    }

    private fun writeShortArrayToStream(outputStream: FileOutputStream, buffer: ShortArray, size: Int) {
        // Writes size × 2 bytes, low byte first, to match the header's little-endian PCM.
        val byteBuffer = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until size) {
            byteBuffer.putShort(buffer[i])
        }
        outputStream.write(byteBuffer.array())
    }

    /**
     * 修复WAV文件头中的数据大小
     */
    private fun fixWavHeader(file: File) {
        // One second of audio makes a file of 32044 bytes, giving a data size of 32000 and a RIFF
        // size of 32036. These are written at offsets 4 and 40, the two size fields that
        // writeWavHeader left at zero.
        val fileSize = file.length()
        val dataSize = (fileSize - 44).toInt()

        val raf = RandomAccessFile(file, "rw")
        raf.use {
            it.seek(4)
            val sizeBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            sizeBuffer.putInt(dataSize + 36)
            it.write(sizeBuffer.array())

            it.seek(40)
            val dataSizeBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            dataSizeBuffer.putInt(dataSize)
            it.write(dataSizeBuffer.array())
        }
    }
}

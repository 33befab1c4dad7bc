/*
 * Streams microphone PCM to a real-time transcription WebSocket and turns its JSON replies into
 * partial and final text callbacks. startRecognition resets session state and opens a socket whose
 * URL carries a timestamp and an HMAC signature. feedAudioData turns shorts into little-endian
 * bytes and cuts 1280-byte frames, which it sends or queues until the server's "started" action
 * arrives. stopRecognition flushes leftover bytes, sends the end message, and either finishes at
 * once or waits up to ten seconds for the last sentence. Socket events arrive on OkHttp threads,
 * while user callbacks are posted to the main looper.
 */
package com.lorvoro.nook_client.baselib.voice.engines

import com.lorvoro.nook_client.baselib.debug.EnvManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.voice.ASREngine
import com.lorvoro.nook_client.baselib.voice.ASRResult
import com.lorvoro.nook_client.baselib.voice.VoiceInputError
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * 讯飞实时语音转写 WebSocket 客户端。
 *
 * 协议要点：
 * 1. 认证用 HMAC-SHA1，通过 query 参数 signa 传递
 * 2. 音频格式：原始 PCM 16-bit 小端（不带 WAV header）
 * 3. 服务端先返回 "started"，再发送二进制音频帧
 * 4. 每帧 1280 字节
 * 5. 发送 {"end":true} 表示结束
 * 6. 响应有三种 action：started / result / error
 */
class IFlytekASREngine(private val config: Config) : ASREngine {

    /**
     * appID goes into the query string as is and into the signature; apiKey is used only as the
     * HMAC key in makeSigna and is not put in the URL.
     */
    data class Config(
        val appID: String,
        val apiKey: String  // 用于 HMAC-SHA1 签名的 APIKey
    )

    /**
     * The result, error and log callbacks are invoked through mainHandler, so listeners run on the
     * main thread even though socket events arrive on background threads.
     */
    override var onPartialResult: ((ASRResult) -> Unit)? = null
    override var onFinalResult: ((ASRResult) -> Unit)? = null
    override var onError: ((VoiceInputError) -> Unit)? = null
    override var onLog: ((String) -> Unit)? = null
    override var onAudioLevel: ((Float) -> Unit)? = null

    override val managesOwnAudio: Boolean get() = super.managesOwnAudio

    /**
     * isRunning means audio is accepted, isStopping means the end message was sent and the last
     * sentence is awaited, and isServerReady is set by the server's started action; they are
     * volatile because the socket listener reads and writes them from OkHttp threads.
     */
    @Volatile private var isRunning = false
    @Volatile private var isServerReady = false
    @Volatile private var isStopping = false

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var webSocket: WebSocket? = null
    private val client = OkHttpClient()

    // 服务端 "started" 到达前，PCM 音频帧缓存在此队列，started 后批量发出
    private val pendingAudioChunks = ArrayDeque<ByteString>()

    // PCM 发送缓冲：积累至 1280 字节后打包成一个 WebSocket 帧发出
    private var pcmSendBuffer = ByteArray(0)

    // 跨句子状态（复用 Engine 时需重置）
    @Volatile private var accumulatedText = ""         // 已确认的 final 句子合集
    /**
     * Holds only the unconfirmed sentence; stopRecognition uses its emptiness to choose the fast
     * path.
     */
    @Volatile private var currentSentenceText = ""     // 当前句子的 partial 文本（每次 result 到达时更新）
    /**
     * Kept so dispose can cancel the pending timeout and startRecognition can run it early to
     * finish a lingering session.
     */
    private var stopTimeoutRunnable: Runnable? = null

    // 诊断计数
    private var sessionStartMs = 0L
    /**
     * These counters feed only the summary line logged by stopRecognition.
     */
    private var sentBytes = 0L
    private var sentChunks = 0
    private var partialMsgCount = 0

    // ── 公开接口 ──────────────────────────────────────────────────────────────

    override fun prepare(context: Context, language: String) {
        // 无需预加载，空实现
    }

    override fun startRecognition(context: Context) {
        if (isRunning) return
        // A previous session still waiting for its final frame is finished with the text it has.
        if (isStopping) stopTimeoutRunnable?.run()
        // The text and counters are reset here because a reused engine would otherwise carry them
        // over from the previous session.
        accumulatedText     = ""
        currentSentenceText = ""
        isRunning    = true
        isStopping   = false
        // With isServerReady false, early audio goes to pendingAudioChunks until started arrives.
        isServerReady = false
        pendingAudioChunks.clear()
        sessionStartMs = System.currentTimeMillis()
        sentBytes    = 0L
        sentChunks   = 0
        partialMsgCount = 0
        log("startRecognition → connectWebSocket appID=${config.appID}")
        connectWebSocket()
    }

    /**
     * 喂入 PCM S16LE 裸流。
     * 每积累 1280 字节发出一帧。
     * 服务端未发 "started" 前缓存到 pendingAudioChunks（最多 50 帧）。
     */
    override fun feedAudioData(buffer: ShortArray, size: Int) {
        // Audio fed before start or after stop is dropped.
        if (!isRunning) return

        // ShortArray → little-endian 字节数组（PCM S16LE）
        val bb = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Each short becomes two bytes, low byte first, so 1000 samples give 2000 bytes.
        for (i in 0 until size) bb.putShort(buffer[i])
        pcmSendBuffer += bb.array()

        // Example: with 500 bytes left over and 1000 new samples the buffer holds 2500 bytes, one
        // 1280-byte frame is cut and 1220 bytes wait for the next call.
        while (pcmSendBuffer.size >= 1280) {
            val frame = pcmSendBuffer.copyOfRange(0, 1280).toByteString()
            pcmSendBuffer = pcmSendBuffer.copyOfRange(1280, pcmSendBuffer.size)
            // The lock pairs the ready check with sending or queueing, so no frame can slip in
            // between handleMessage setting isServerReady and draining the queue, which keeps
            // frames in order.
            synchronized(pendingAudioChunks) {
                if (isServerReady) {
                    webSocket?.send(frame)
                    sentBytes += 1280
                    sentChunks++
                } else {
                    // Beyond 50 queued frames (64,000 bytes) new frames are discarded.
                    if (pendingAudioChunks.size < 50) {
                        pendingAudioChunks.addLast(frame)
                    } else if (sentChunks == 0) {
                        log("⚠️ pendingAudioChunks 已满（>50 帧），服务端仍未 started")
                    }
                }
            }
        }
    }

    /**
     * 结束识别：
     * - 丢弃未 started 时缓存的帧，冲刷残余 PCM（仅在服务端已 started 时发送）
     * - 发送 end 帧
     * - 当前句子没有 partial 文本时走快速路径，直接返回已累积文本
     * - 否则等待服务端最终帧，10 秒超时后用现有文本返回
     * - dispose() 在收到最终帧或超时后调用
     */
    override fun stopRecognition() {
        if (!isRunning) return
        isRunning = false
        isStopping = true
        // 清空未 started 时缓存的帧
        synchronized(pendingAudioChunks) { pendingAudioChunks.clear() }
        // 服务端已 started 时把残余 PCM 发出去
        flushPCMBuffer()
        // end 帧排在残余 PCM 之后发送
        webSocket?.send("{\"end\":true}")
        // A sessionStartMs of 0 means no session start was recorded, and the duration is reported
        // as 0.
        val durationMs = if (sessionStartMs > 0) System.currentTimeMillis() - sessionStartMs else 0L
        log("stopRecognition → 会话 ${durationMs}ms，已发送 ${sentChunks} 帧/${sentBytes}B，partial 消息 ${partialMsgCount} 条，serverReady=$isServerReady")
        // 快速路径：当前句子没有 partial 文本，直接用已累积文本，不等服务端最终帧
        if (currentSentenceText.isEmpty()) {
            log("stopRecognition → 快速路径，直接返回（len=${accumulatedText.length}）")
            val text = accumulatedText
            mainHandler.post { onFinalResult?.invoke(ASRResult(text, isFinal = true)) }
            // Closing the socket right after the end message means any late result for it is not
            // processed, since the listener ignores sockets that are no longer current.
            dispose()
            return
        }
        // 慢路径：有 partial，等待服务端发出最终识别结果后触发 onFinalResult
        log("stopRecognition → 慢路径，等待服务端最终帧（10s 超时）")
        // The isStopping check turns the runnable into a no-op once the final frame or an error
        // has disposed the session.
        stopTimeoutRunnable = Runnable {
            if (isStopping) {
                val text = accumulatedText + currentSentenceText
                log("stopRecognition → 10s 超时，强制返回 \"$text\"")
                mainHandler.post { onFinalResult?.invoke(ASRResult(text, isFinal = true)) }
                dispose()
            }
        }
        mainHandler.postDelayed(stopTimeoutRunnable!!, 10_000)
    }

    override fun dispose() {
        // Cancelling the timeout first keeps it from firing later and delivering a second final
        // result.
        stopTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        stopTimeoutRunnable = null
        isRunning     = false
        isStopping    = false
        isServerReady = false
        synchronized(pendingAudioChunks) { pendingAudioChunks.clear() }
        pcmSendBuffer = ByteArray(0)
        // 1000 is the normal-closure status; clearing the field afterwards makes the listener
        // ignore further events from this socket.
        webSocket?.close(1000, null)
        webSocket = null
        accumulatedText     = ""
        currentSentenceText = ""
    }

    // ── WebSocket 连接 ────────────────────────────────────────────────────────

    private fun connectWebSocket() {
        // ts is in whole seconds, e.g. 12345678 ms becomes "12345", and the same string goes into
        // both the URL and the signature.
        val ts = (System.currentTimeMillis() / 1000).toString()
        val signa = makeSigna(ts)
        // Base64 output may contain +, / and =, which must be escaped to survive as a query value.
        val encodedSigna = URLEncoder.encode(signa, "UTF-8")

        // iFlytek's host, or the debug environment's CUSTOM socket address when that is chosen
        // (as the agent socket does).
        val host = if (EnvManager.getCurrentEnv() == EnvManager.Env.CUSTOM) EnvManager.getCustomWsUrl().trimEnd('/') else "wss://rtasr.xfyun.cn"
        val url = "$host/v1/ws?appid=${config.appID}&ts=$ts&signa=$encodedSigna"

        log("connectWebSocket")

        val request = Request.Builder().url(url).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                log("WebSocket onOpen, http=${response.code}")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Events from a socket that has been replaced or disposed are ignored.
                if (webSocket !== this@IFlytekASREngine.webSocket) return
                handleMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // 二进制帧按 UTF-8 文本处理
                if (webSocket !== this@IFlytekASREngine.webSocket) return
                handleMessage(bytes.utf8())
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket !== this@IFlytekASREngine.webSocket) return
                // A failure after dispose, with both flags false, is not reported.
                if (isRunning || isStopping) {
                    log("❌ WebSocket 连接失败 http=${response?.code} msg=${t.message}")
                    mainHandler.post {
                        onError?.invoke(
                            VoiceInputError.EngineError(
                                Exception("讯飞 WebSocket 连接失败: ${t.message}")
                            )
                        )
                    }
                    dispose()
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                log("WebSocket onClosing code=$code reason=$reason")
                // Answering the server's close with a normal close completes the closing
                // handshake.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                log("WebSocket onClosed code=$code reason=$reason")
            }
        })
    }

    // ── HMAC-SHA1 签名 ────────────────────────────────────────────────────────
    // 逻辑：md5(appId + ts) → 小写 hex → HMAC-SHA1(key=apiKey) → Base64

    private fun makeSigna(ts: String): String {
        // appID and ts are concatenated, hashed to 16 MD5 bytes, written as 32 lowercase hex
        // characters, then HMAC-SHA1 signed into 20 bytes that Base64 encodes as 28 characters.
        val baseString = config.appID + ts

        // md5 → hex 小写字符串
        val md5Bytes = MessageDigest.getInstance("MD5")
            .digest(baseString.toByteArray(Charsets.UTF_8))
        // %02x keeps leading zeros, so each byte gives exactly two characters.
        val md5Hex = md5Bytes.joinToString("") { "%02x".format(it) }

        // HMAC-SHA1(md5Hex, apiKey) → Base64
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(config.apiKey.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        return Base64.getEncoder().encodeToString(mac.doFinal(md5Hex.toByteArray(Charsets.UTF_8)))
    }

    // ── 辅助 ─────────────────────────────────────────────────────────────────

    /**
     * 服务端已 started 时，将不足 1280 字节的残余 PCM 发出，然后清空缓冲。
     * 在 end 帧之前调用。
     */
    private fun flushPCMBuffer() {
        // The leftover is shorter than 1280 bytes; if the server has not started, it is dropped
        // rather than queued.
        if (pcmSendBuffer.isNotEmpty() && isServerReady) {
            webSocket?.send(pcmSendBuffer.toByteString())
        }
        pcmSendBuffer = ByteArray(0)
    }

    private fun log(msg: String) {
        val prefixed = "[IFlytekASR] $msg"
        // Emoji markers in the message choose the level: ❌ logs an error, ⚠️ a warning, anything
        // else info.
        when {
            msg.contains("❌") -> LogUtil.e("NOOK_VOICE", prefixed)
            msg.contains("⚠️") -> LogUtil.w("NOOK_VOICE", prefixed)
            else              -> LogUtil.i("NOOK_VOICE", prefixed)
        }
        // Every log line is also handed to onLog on the main thread.
        mainHandler.post { onLog?.invoke(prefixed) }
    }

    // ── 响应处理 ──────────────────────────────────────────────────────────────
    //
    // result 消息结构（action="result"）：
    //   { "data": "{\"cn\":{\"st\":{\"rt\":[...],\"type\":\"1\"}}}",
    //     "action": "result" }
    //
    // type="1" → partial（中间结果）
    // type="0" → final（句子最终结果）
    //
    // 累积策略：
    //   - currentSentenceText：当前句子的 partial 文本，每次 type="1" 覆盖更新
    //   - accumulatedText：收到 type="0" final 后，将本帧文本追加入此
    //   - 发出的结果 = accumulatedText + 本帧文本

    private fun handleMessage(json: String) {
        // Unparseable messages and unknown actions are ignored.
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return
        when (obj.optString("action")) {
            "started" -> {
                synchronized(pendingAudioChunks) {
                    // Setting the flag and draining inside the same lock as feedAudioData makes
                    // queued frames go out before any newer frame.
                    isServerReady = true
                    log("✅ started，flush 缓存帧 ${pendingAudioChunks.size} 个")
                    while (pendingAudioChunks.isNotEmpty()) {
                        webSocket?.send(pendingAudioChunks.removeFirst())
                    }
                }
            }
            "result" -> {
                // optString yields an empty string for a missing field, which then fails to parse
                // in parseResultAndNotify and is ignored.
                obj.optString("data")?.let { parseResultAndNotify(it) }
            }
            "error" -> {
                // Missing fields fall back to code "-1" and a generic description.
                val code = obj.optString("code", "-1")
                val desc = obj.optString("desc", "服务端错误")
                log("❌ 服务端错误 [$code]: $desc")
                mainHandler.post {
                    onError?.invoke(
                        VoiceInputError.EngineError(
                            Exception("讯飞 ASR 错误 [$code]: $desc")
                        )
                    )
                }
                // An error ends the session after the error callback is posted, so no final result
                // follows.
                dispose()
            }
        }
    }

    // result data 结构（JSON string）：
    // {"cn":{"st":{"rt":[{"ws":[{"cw":[{"w":"手机","wp":"n"}],"wb":0,"we":10}],"ww_id":0}],"type":"1"}}}

    private fun parseResultAndNotify(dataString: String) {
        val data = runCatching { JSONObject(dataString) }.getOrNull() ?: return
        val st   = data.optJSONObject("cn")?.optJSONObject("st") ?: return
        val rt: JSONArray = st.optJSONArray("rt") ?: return
        // A missing type counts as partial.
        val type = st.optString("type", "1")  // "1"=partial, "0"=final
        val isFinal = (type == "0")

        // 提取本帧文本
        var frameText = ""
        // Words are joined without separators in rt, ws, cw order; for the sample data above the
        // frame text is 手机.
        for (i in 0 until rt.length()) {
            val ws = rt.getJSONObject(i).optJSONArray("ws") ?: continue
            for (j in 0 until ws.length()) {
                val cw = ws.getJSONObject(j).optJSONArray("cw") ?: continue
                for (k in 0 until cw.length()) frameText += cw.getJSONObject(k).optString("w", "")
            }
        }

        // 更新当前句子文本（type="1" 替换，type="0" 最终帧用新文本替换 partial）
        currentSentenceText = frameText

        // 完整结果 = 已确认的句子合集 + 当前句子
        val fullText = accumulatedText + frameText
        // Counts every result frame, final ones included, for the stop summary.
        partialMsgCount++

        if (isFinal) {
            log("result type=0(final) frameLen=${frameText.length} fullLen=${fullText.length}")
        }

        // Example: accumulated 你好 with partial frame 今天 emits 你好今天; a later final frame 今天。 makes
        // accumulated 你好今天。 and clears the current sentence.
        if (isFinal) {
            // 一句话结束：追加入 accumulated，重置 current
            accumulatedText = fullText
            currentSentenceText = ""

            if (isStopping) {
                // 已发 end：服务端返回了最终识别结果，触发 final
                log("句子最终结果（stopping）→ \"$fullText\"")
                mainHandler.post { onFinalResult?.invoke(ASRResult(fullText, isFinal = true)) }
                // Disposing after the final result ends the session and cancels the 10-second
                // timeout.
                dispose()
            } else {
                // 录音中：句子已提交，fullText 与 accumulated 相同，以 partial 发出
                log("句子已提交（录音中）→ accumulated=\"$accumulatedText\"")
                // A sentence confirmed mid-recording is still reported through onPartialResult;
                // only stopping produces a final result.
                mainHandler.post { onPartialResult?.invoke(ASRResult(fullText, isFinal = false)) }
            }
        } else {
            // 中间结果：传完整文本（accumulated + 当前句子）
            mainHandler.post { onPartialResult?.invoke(ASRResult(fullText, isFinal = false)) }
        }
    }
}

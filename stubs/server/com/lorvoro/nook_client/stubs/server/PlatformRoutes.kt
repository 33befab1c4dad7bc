// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the platform parts, i.e. the log upload LogUtil sends
// (POST api/file/upload/log, multipart "file") with the uploaded files served back, and a stand-in
// for iFlytek's real-time speech recognition socket (the real one can't be had): it speaks the
// engine's frames at /v1/ws, and since it cannot recognise speech it answers with the length of the
// audio it received.
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private const val LOG_PATH = "logs"

/** Uploaded log files by stored name. */
private val uploadedLogs = ConcurrentHashMap<String, ByteArray>()

internal fun RouteTable.installPlatformRoutes() {
    // LogUtil.uploadLogFile: multipart part "file" -> {data: {logUrl, originalFileName, fileSize}}.
    // LogUtil's own client sends no token.
    post("/api/file/upload/log", Auth.NONE) { call ->
        val boundary = call.headers["Content-Type"]?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return@post fail(400, "需要 multipart/form-data")
        var name: String? = null
        var bytes: ByteArray? = null
        MultipartReader(Buffer().write(call.bodyBytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (Regex("""\bname="file"""").containsMatchIn(disposition)) {
                    name = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                    bytes = part.body.readByteArray()
                }
            }
        }
        val content = bytes ?: return@post fail(400, "缺少文件 file")
        val stored = UUID.randomUUID().toString().replace("-", "") + "-" + (name ?: "log.txt")
        uploadedLogs[stored] = content
        ok(JsonObject().apply {
            addProperty("logUrl", call.baseUrl + "$LOG_PATH/$stored")
            addProperty("originalFileName", name)
            addProperty("fileSize", content.size)
        }, "上传成功")
    }

    get("/$LOG_PATH/{name}", Auth.NONE) { call ->
        uploadedLogs[call.pathParams["name"]]?.let { Reply.Raw(200, "text/plain; charset=utf-8", it) }
            ?: Reply.Envelope(404, "文件不存在", null, httpStatus = 404)
    }
}

/** ApiCall's body bytes (its text form loses nothing for multipart log text, but bytes are exact). */
private val ApiCall.bodyBytes: ByteArray get() = bodyText.toByteArray(Charsets.UTF_8)

/**
 * iFlytek RTASR frames: on open {"action":"started"}; binary PCM S16LE 16 kHz frames; a text
 * {"end":true} ends the session. Results are {"action":"result","data":"<json string>"} with
 * data.cn.st.type "1" (partial) or "0" (final) and the words in cn.st.rt[].ws[].cw[].w.
 */
internal class SpeechSocket {
    fun upgrade(request: RecordedRequest, url: HttpUrl): MockResponse {
        if (!request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            return Reply.Envelope(400, "需要 WebSocket 升级请求", null, httpStatus = 400).toMockResponse()
        }
        val appId = url.queryParameter("appid").orEmpty()
        val ts = url.queryParameter("ts")?.toLongOrNull()
        val signa = url.queryParameter("signa")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        // The signature is an HMAC-SHA1 (20 bytes) over md5(appid + ts); ts must be recent.
        val error = when {
            appId.isBlank() -> "10105" to "appid 缺失"
            ts == null || kotlin.math.abs(System.currentTimeMillis() / 1000 - ts) > 300 -> "10110" to "ts 无效"
            signa == null || signa.size != 20 -> "10106" to "signa 无效"
            else -> null
        }
        return MockResponse().withWebSocketUpgrade(Session(error))
    }

    private class Session(private val error: Pair<String, String>?) : WebSocketListener() {
        private var audioBytes = 0L
        private var reported = 0L

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (error != null) {
                webSocket.send(frame("error") { addProperty("code", error.first); addProperty("desc", error.second) })
                webSocket.close(1000, null)
                return
            }
            webSocket.send(frame("started") { addProperty("code", "0"); addProperty("sid", UUID.randomUUID().toString()) })
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            audioBytes += bytes.size
            // A partial result per full second of audio (16 kHz, 16-bit mono = 32000 bytes).
            val seconds = audioBytes / 32_000
            if (seconds > reported) {
                reported = seconds
                webSocket.send(result(text(), final = false))
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val end = runCatching { JsonParser.parseString(text).asJsonObject.get("end")?.asBoolean }.getOrNull()
            if (end == true) {
                webSocket.send(result(text(), final = true))
                webSocket.close(1000, null)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun text() = "（%.1f秒语音）".format(audioBytes / 32_000.0)

        private fun frame(action: String, fill: JsonObject.() -> Unit) =
            gson.toJson(JsonObject().apply { addProperty("action", action); fill() })

        private fun result(words: String, final: Boolean): String {
            val cw = JsonArray().apply { add(JsonObject().apply { addProperty("w", words) }) }
            val ws = JsonArray().apply { add(JsonObject().apply { add("cw", cw) }) }
            val rt = JsonArray().apply { add(JsonObject().apply { add("ws", ws) }) }
            val st = JsonObject().apply { add("rt", rt); addProperty("type", if (final) "0" else "1") }
            val data = JsonObject().apply { add("cn", JsonObject().apply { add("st", st) }) }
            return frame("result") { addProperty("code", "0"); addProperty("data", gson.toJson(data)) }
        }
    }
}

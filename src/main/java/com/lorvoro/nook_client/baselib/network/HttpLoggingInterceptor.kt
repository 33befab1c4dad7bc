/*
 * Logs each request's method, URL and parameters before sending it, and the response status with a
 * body preview after. Requests to the past-incomplete path log at info level under their own tag
 * and without the call site, while all others log at debug level with it. The response body is
 * read fully for logging, so a rebuilt response carrying the same bytes is returned.
 */
package com.lorvoro.nook_client.baselib.network

import com.lorvoro.nook_client.baselib.utils.LogUtil
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

class HttpLoggingInterceptor : Interceptor {

    companion object {
        private const val TAG = "Http"
        private const val PAST_INCOMPLETE_TAG = "PastIncomplete"
        /**
         * Counted in characters: a 5000-character body logs its first 4096 characters and then a
         * marker giving the total of 5000.
         */
        private const val MAX_BODY_LOG_LENGTH = 4096
        private const val MAX_REQUEST_PARAM_LOG_LENGTH = 2048
        private const val PAST_INCOMPLETE_PATH = "/api/user-tasks-personal/past-incomplete"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        val method = request.method
        val caller = findCallSite()
        val requestParams = buildRequestParams(request)
        val isPastIncomplete = isPastIncompleteListRequest(request)
        if (isPastIncomplete) {
            LogUtil.i(PAST_INCOMPLETE_TAG, "请求: $method $url")
            LogUtil.i(PAST_INCOMPLETE_TAG, "请求参数: $requestParams")
        } else {
            LogUtil.d(TAG, "请求 URL: $method $url")
            LogUtil.d(TAG, "发送位置: $caller")
            LogUtil.d(TAG, "请求参数: $requestParams")
        }

        val response = chain.proceed(request)
        val body = response.body
        val contentType = body?.contentType()
        // `bytes()` consumes the body stream, so the response must be rebuilt from `bytes` further
        // down.
        val bytes = body?.bytes() ?: ByteArray(0)
        // Decodes with the charset from the Content-Type, or with UTF-8 when none is given.
        val raw = String(bytes, contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
        val preview = if (raw.length > MAX_BODY_LOG_LENGTH) {
            "${raw.take(MAX_BODY_LOG_LENGTH)}…[截断，共 ${raw.length} 字符]"
        } else {
            raw
        }
        if (isPastIncomplete) {
            LogUtil.i(PAST_INCOMPLETE_TAG, "响应: ${response.code} ${response.message} | body: $preview")
        } else {
            LogUtil.d(TAG, "响应: ${response.code} ${response.message} | body: $preview")
        }
        // An absent body becomes an empty one with no content type.
        val newBody = bytes.toResponseBody(contentType)
        return response.newBuilder().body(newBody).build()
    }

    private fun isPastIncompleteListRequest(request: Request): Boolean {
        val path = request.url.encodedPath
        // Matches with or without a trailing slash and after any prefix, such as a version
        // segment.
        return path.endsWith(PAST_INCOMPLETE_PATH) || path.endsWith("$PAST_INCOMPLETE_PATH/")
    }

    /**
     * Returns the first stack frame outside the OkHttp, Retrofit, Kotlin, Java and VM packages and
     * this interceptor, or "unknown".
     */
    private fun findCallSite(): String {
        val trace = Thread.currentThread().stackTrace ?: return "unknown"
        for (element in trace) {
            val className = element.className
            // Skips framework, standard library and VM frames, such as the Thread.getStackTrace
            // call itself, to reach application code.
            if (className.startsWith("okhttp3.") ||
                className.startsWith("retrofit2.") ||
                className.startsWith("kotlin.") ||
                className.startsWith("java.") ||
                className.startsWith("dalvik.") ||
                className == HttpLoggingInterceptor::class.java.name
            ) {
                continue
            }
            // Formats as class.method(file:line), with ? for a missing method or file name.
            return "${className}.${element.methodName ?: "?"}(${element.fileName ?: "?"}:${element.lineNumber})"
        }
        return "unknown"
    }

    private fun buildRequestParams(request: Request): String {
        val query = request.url.query
        // Serializes the body into a scratch buffer; an exception from writeTo or a blank result
        // gives null, so logging cannot fail the request.
        val body = request.body?.let { originBody ->
            runCatching {
                val buffer = Buffer()
                originBody.writeTo(buffer)
                val raw = buffer.readUtf8()
                raw.ifBlank { null }
            }.getOrNull()
        }
        val params = buildString {
            if (!query.isNullOrBlank()) append("query=$query")
            if (!body.isNullOrBlank()) {
                if (isNotEmpty()) append(" | ")
                append("body=$body")
            }
        }
        if (params.isBlank()) return "<none>"
        return if (params.length > MAX_REQUEST_PARAM_LOG_LENGTH) {
            "${params.take(MAX_REQUEST_PARAM_LOG_LENGTH)}…[截断，共 ${params.length} 字符]"
        } else {
            params
        }
    }
}

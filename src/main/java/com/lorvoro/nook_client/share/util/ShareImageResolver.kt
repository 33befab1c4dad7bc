/*
 * Finds the bytes for a share image or thumbnail by trying in-memory bytes, then a local file,
 * then an HTTP GET of the URL. It returns null when no source yields data. resolveThumb and
 * resolveImage only choose the matching ShareData fields, and fetchBytes handles the network step.
 */
package com.lorvoro.nook_client.share.util

import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.share.ShareData
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 分享图片字节源解析。
 *
 *   1) bytes 非空：直接返回，不动用网络与磁盘。
 *   2) bytes 空 + path 非空且文件可读 → 读字节返回；读取异常 → 返回 null。
 *   3) path 为空或文件不可读：网络拉 url（HTTP GET，连接 5s / 读 15s）。
 *   4) 全空 → 返回 null。
 *
 * IO 错误统一返回 null + LogUtil.w 记录。
 */
object ShareImageResolver {

    private const val TAG = "ShareImageResolver"

    /** 联网兜底超时。 */
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 15_000

    /** 解析缩略图字节。 */
    fun resolveThumb(data: ShareData): ByteArray? = resolve(data.thumbBytes, data.thumbPath, data.thumbUrl)

    fun resolveImage(data: ShareData): ByteArray? = resolve(data.imageBytes, data.imagePath, data.imageUrl)

    fun resolve(bytes: ByteArray?, path: String?, url: String?): ByteArray? {
        // 1) 本地字节优先 —— 最快路径（无网络、无磁盘）。
        bytes?.takeIf { it.isNotEmpty() }?.let { return it }

        // 2) 本地路径兜底 —— 文件可读才走。
        if (!path.isNullOrBlank()) {
            val file = File(path)
            // A readable file ends the search: a read exception returns null without trying the
            // URL. A missing or unreadable file falls through to the URL instead.
            if (file.exists() && file.isFile && file.canRead()) {
                val loaded = runCatching { file.readBytes() }
                loaded.exceptionOrNull()?.let {
                    LogUtil.w(TAG, "读取本地图片失败 path=$path err=${it.message}")
                }
                return loaded.getOrNull()
            } else {
                LogUtil.w(TAG, "本地图片路径不可读 path=$path")
            }
        }

        // 3) URL 兜底 —— 网络拉取。
        if (!url.isNullOrBlank()) return fetchBytes(url)

        return null
    }

    private fun fetchBytes(urlStr: String): ByteArray? {
        val conn = runCatching {
            (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = true
            }
        }.getOrElse { e ->
            LogUtil.w(TAG, "openConnection 失败 url=$urlStr err=${e.message}")
            // A malformed URL or a failed openConnection ends up here.
            return null
        }
        return try {
            // Reading responseCode opens the connection and sends the request, so network errors
            // surface here and are caught below.
            val code = conn.responseCode
            if (code !in 200..299) {
                LogUtil.w(TAG, "HTTP 非成功状态 code=$code url=$urlStr")
                null
            } else {
                conn.inputStream.use { it.readBytes() }
            }
        } catch (e: Throwable) {
            LogUtil.w(TAG, "读取网络图片失败 url=$urlStr err=${e.message}")
            null
        } finally {
            // disconnect is wrapped so that an exception there cannot replace the result already
            // computed.
            runCatching { conn.disconnect() }
        }
    }
}

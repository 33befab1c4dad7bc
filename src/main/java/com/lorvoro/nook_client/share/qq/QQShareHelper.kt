/*
 * Sends a ShareData to QQ or QZone through the Tencent SDK and suspends until the SDK listener
 * reports a result or 30 seconds pass. shareInternal first rejects text and checks that QQ is
 * installed. It then builds a Bundle on the IO dispatcher, which may write compressed JPEGs to the
 * cache dir. It registers the waiting continuation in one shared pending slot before calling the
 * SDK. Installing a new pending share resumes any still-active previous one with Cancel, and
 * finish emits every result to ShareResultEventBus but resumes the coroutine only if it still owns
 * the slot.
 */
package com.lorvoro.nook_client.share.qq

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.share.ShareContentType
import com.lorvoro.nook_client.share.ShareData
import com.lorvoro.nook_client.share.SharePlatform
import com.lorvoro.nook_client.share.ShareResult
import com.lorvoro.nook_client.share.ShareResultEvent
import com.lorvoro.nook_client.share.ShareResultEventBus
import com.lorvoro.nook_client.share.util.ShareImageCompressor
import com.lorvoro.nook_client.share.util.ShareImageResolver
import com.tencent.tauth.Tencent
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * QQShareHelper —— QQ 与 QZone 分享实现。
 */
object QQShareHelper {

    private const val TAG = "QQShareHelper"
    /**
     * Upper bound for waiting on the listener; when it runs out, shareInternal returns
     * Failure(TIMEOUT_CODE) instead of throwing.
     */
    private const val SHARE_TIMEOUT_MS = 30_000L
    private const val INVALID_PARAMS_CODE = -1
    private const val TIMEOUT_CODE = -3
    private const val QQ_TEXT_UNSUPPORTED_CODE = -4

    /**
     * Holds at most one share awaiting its listener; installPending and clearPending change it
     * only while holding lock.
     */
    @Volatile private var pending: Pending? = null
    private val lock = Any()

    /**
     * Keeps the platform and content type next to the continuation, so a displaced share can still
     * emit a Cancel event with its own details.
     */
    data class Pending(
        val cont: CancellableContinuation<ShareResult>,
        val platform: SharePlatform,
        val contentType: ShareContentType
    )

    suspend fun shareToQQ(activity: Activity, tencent: Tencent, data: ShareData): ShareResult =
        shareInternal(activity, tencent, data, SharePlatform.qq)

    suspend fun shareToQzone(activity: Activity, tencent: Tencent, data: ShareData): ShareResult =
        shareInternal(activity, tencent, data, SharePlatform.qzone)

    private suspend fun shareInternal(
        activity: Activity,
        tencent: Tencent,
        data: ShareData,
        platform: SharePlatform
    ): ShareResult {
        // Text is rejected before the install check, so a text share returns the -4 failure even
        // when QQ is absent.
        if (data.type == ShareContentType.text) {
            return ShareResult.Failure(QQ_TEXT_UNSUPPORTED_CODE, "QQ text unsupported")
        }

        if (!isQQInstalled(activity)) return ShareResult.NotInstalled

        // Building the bundle may read files, compress images and write JPEGs, hence the IO
        // dispatcher; a null bundle ends the share with INVALID_PARAMS_CODE before anything
        // becomes pending.
        val params = withContext(Dispatchers.IO) {
            buildParams(activity.applicationContext, data, platform)
        } ?: return ShareResult.Failure(INVALID_PARAMS_CODE, "build QQ params failed")

        // Captured outside the timeout block so the catch can clear the slot for this exact
        // continuation.
        var shareCont: CancellableContinuation<ShareResult>? = null
        return try {
            withTimeout(SHARE_TIMEOUT_MS) {
                suspendCancellableCoroutine { cont ->
                    shareCont = cont
                    // Installed before the SDK call, so even a listener that fires during the call
                    // finds this continuation in the slot and can resume it.
                    installPending(Pending(cont = cont, platform = platform, contentType = data.type))

                    val listener = QQShareUiListener { result ->
                        finish(cont, platform, data.type, result)
                    }

                    when (platform) {
                        SharePlatform.qq -> tencent.shareToQQ(activity, params, listener)
                        SharePlatform.qzone -> {
                            // QZone images go through publishToQzone with the list-based bundle
                            // from buildQZoneParams; QZone web links use shareToQzone.
                            if (data.type == ShareContentType.image) {
                                tencent.publishToQzone(activity, params, listener)
                            } else {
                                tencent.shareToQzone(activity, params, listener)
                            }
                        }
                        else -> finish(
                            cont,
                            platform,
                            data.type,
                            ShareResult.Failure(INVALID_PARAMS_CODE, "unexpected platform $platform")
                        )
                    }

                    // On cancellation, the timeout included, the slot is emptied only if it still
                    // holds this continuation, so a newer share is left alone.
                    cont.invokeOnCancellation { clearPending(cont) }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Timeout is turned into a TIMEOUT_CODE failure instead of propagating; this call
            // empties the slot only if it still holds this share.
            shareCont?.let { clearPending(it) }
            ShareResult.Failure(TIMEOUT_CODE, "share timeout")
        }
    }

    /**
     * Any exception thrown by the SDK check counts as not installed.
     */
    private fun isQQInstalled(context: Context): Boolean =
        runCatching { Tencent.isSupportShareToQQ(context.applicationContext) }.getOrDefault(false)

    /** @return QQ/QZone 要求的 Bundle；失败返回 null */
    internal fun buildParams(
        context: Context,
        data: ShareData,
        platform: SharePlatform
    ): Bundle? =
        when (platform) {
            // SharePlatform values other than qq and qzone give null, which shareInternal turns
            // into an INVALID_PARAMS_CODE failure.
            SharePlatform.qq -> buildQQParams(context, data)
            SharePlatform.qzone -> buildQZoneParams(context, data)
            else -> null
        }

    private fun buildQQParams(context: Context, data: ShareData): Bundle? {
        val params = Bundle()

        return when (data.type) {
            ShareContentType.web -> {
                // A missing or blank URL fails the whole web share; title and summary are
                // optional, and blank ones are left out.
                val url = data.resolvedUrl()?.takeIf { it.isNotBlank() }
                if (url == null) {
                    LogUtil.w(TAG, "QQ web 缺少 url")
                    return null
                }

                params.putInt("req_type", 1)
                data.title?.takeIf { it.isNotBlank() }?.let {
                    params.putString("title", it)
                }
                data.desc?.takeIf { it.isNotBlank() }?.let {
                    params.putString("summary", it)
                }
                params.putString("targetUrl", url)
                // QQ takes a single thumbnail string, which may be a remote URL or the path of a
                // cached local JPEG.
                resolveThumbUrlOrLocal(context, data)?.let {
                    params.putString("imageUrl", it)
                }
                params
            }
            ShareContentType.image -> {
                val localPath = resolveImageLocalPath(context, data)
                if (localPath == null) {
                    LogUtil.w(TAG, "QQ image 无可用本地路径")
                    return null
                }

                // The QQ image bundle carries only a local file path, with no title, summary or
                // link.
                params.putInt("req_type", 5)
                params.putString("imageLocalUrl", localPath)
                params
            }
            // Not reached through shareInternal, which rejects text earlier.
            ShareContentType.text -> null
        }
    }

    private fun buildQZoneParams(context: Context, data: ShareData): Bundle? {
        val params = Bundle()

        return when (data.type) {
            ShareContentType.web -> {
                val url = data.resolvedUrl()?.takeIf { it.isNotBlank() }
                if (url == null) {
                    LogUtil.w(TAG, "QZone web 缺少 url")
                    return null
                }

                params.putInt("req_type", 1)
                data.title?.takeIf { it.isNotBlank() }?.let {
                    params.putString("title", it)
                }
                data.desc?.takeIf { it.isNotBlank() }?.let {
                    params.putString("summary", it)
                }
                params.putString("targetUrl", url)
                resolveThumbUrlOrLocal(context, data)?.let {
                    // QZone gets the thumbnail as a one-element string list, unlike the single
                    // string used in buildQQParams.
                    params.putStringArrayList("imageUrl", arrayListOf(it))
                }
                params
            }
            ShareContentType.image -> {
                val localPath = resolveImageLocalPath(context, data)
                if (localPath == null) {
                    LogUtil.w(TAG, "QZone image 无可用本地路径")
                    return null
                }

                params.putInt("req_type", 3)
                // Unlike the QQ image bundle, this one carries the description as summary and puts
                // the path inside a list.
                data.desc?.takeIf { it.isNotBlank() }?.let {
                    params.putString("summary", it)
                }
                params.putStringArrayList("imageUrl", arrayListOf(localPath))
                params
            }
            ShareContentType.text -> null
        }
    }

    private fun resolveThumbUrlOrLocal(context: Context, data: ShareData): String? {
        data.thumbUrl?.takeIf { it.startsWith("http", ignoreCase = true) }?.let { return it }

        val bytes = ShareImageResolver.resolveThumb(data) ?: return null
        val compressed = ShareImageCompressor.compressThumb(bytes)
        return writeTempJpeg(context, compressed, prefix = "thumb")
    }

    private fun resolveImageLocalPath(context: Context, data: ShareData): String? {
        // An existing, readable imagePath is used as is, without recompression; a blank, missing
        // or unreadable path falls back to the resolver.
        data.imagePath?.takeIf { it.isNotBlank() }?.let { path ->
            val file = File(path)
            if (file.exists() && file.canRead()) return file.absolutePath
        }

        val bytes = ShareImageResolver.resolveImage(data) ?: return null
        val compressed = ShareImageCompressor.compressOriginal(bytes)
        return writeTempJpeg(context, compressed, prefix = "image")
    }

    private fun writeTempJpeg(context: Context, bytes: ByteArray, prefix: String): String? =
        runCatching {
            // The name uses the first 16 hex chars of the MD5 of the bytes, so the same bytes map
            // to the same cache file and the file is reused.
            val nameHash = md5Hex(bytes).take(16)
            val file = File(context.cacheDir, "nook_share_${prefix}_${nameHash}.jpg")
            // The file is rewritten when it is missing or its length differs from the byte count;
            // a file with the same name and length is kept unchanged.
            if (!file.exists() || file.length() != bytes.size.toLong()) {
                file.outputStream().use { out -> out.write(bytes) }
            }
            file.absolutePath
        }.onFailure {
            LogUtil.w(TAG, "写入临时文件失败 prefix=$prefix err=${it.message}")
        }.getOrNull()

    private fun md5Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("MD5").digest(bytes)
        // Each byte becomes two lowercase hex chars, so MD5's 16 bytes give 32 chars.
        return digest.joinToString("") { "%02x".format(it) }
    }

    internal fun installPending(next: Pending) {
        synchronized(lock) {
            val old = pending
            pending = next
            // A still-active previous share is resumed with Cancel and a Cancel event is emitted
            // for it, so its caller does not wait out the timeout.
            if (old != null && old.cont.isActive) {
                old.cont.resume(ShareResult.Cancel)
                ShareResultEventBus.emit(ShareResultEvent(old.platform, old.contentType, ShareResult.Cancel))
            }
        }
    }

    /**
     * With expected null, any pending share is cleared; otherwise only that exact continuation,
     * compared by identity, is removed. The return value tells whether the slot was emptied.
     */
    internal fun clearPending(expected: CancellableContinuation<ShareResult>? = null): Boolean {
        synchronized(lock) {
            val current = pending ?: return false
            if (expected != null && current.cont !== expected) return false
            pending = null
            return true
        }
    }

    internal fun finish(
        cont: CancellableContinuation<ShareResult>,
        platform: SharePlatform,
        type: ShareContentType,
        result: ShareResult
    ) {
        // The event is emitted even when the share was displaced or timed out, so bus listeners
        // may see a result that the caller never receives.
        ShareResultEventBus.emit(ShareResultEvent(platform, type, result))
        // Resumes only if this continuation owned the slot and is still active, so a late or
        // repeated callback cannot resume it a second time.
        if (clearPending(cont) && cont.isActive) {
            cont.resume(result)
        }
    }
}

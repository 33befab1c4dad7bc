/*
 * Wraps a WeChat share as a suspending call that waits up to 30 seconds for the SDK callback.
 * share checks that WeChat is installed, builds the request, parks its continuation in the single
 * shared pending slot and then sends. onResp later reads that slot, broadcasts the result on
 * ShareResultEventBus and resumes the waiting caller. Only one share can wait at a time, because
 * installing a new one resumes the previous one with Cancel. Changes to pending go through lock,
 * and clearPending(expected) ensures a share resumes or clears only a slot it still owns.
 */
package com.lorvoro.nook_client.share.wechat

import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.share.ShareContentType
import com.lorvoro.nook_client.share.ShareData
import com.lorvoro.nook_client.share.SharePlatform
import com.lorvoro.nook_client.share.ShareResult
import com.lorvoro.nook_client.share.ShareResultEvent
import com.lorvoro.nook_client.share.ShareResultEventBus
import com.lorvoro.nook_client.share.util.ShareImageCompressor
import com.lorvoro.nook_client.share.util.ShareImageResolver
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI

import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 微信分享 suspend 封装。
 *
 * [onResp] 把结果交给当前 pending 的 continuation，并发 [ShareResultEventBus] 事件。
 */
object WeChatShareHelper {

    private const val TAG = "WeChatShareHelper"
    private const val SHARE_TIMEOUT_MS = 30_000L
    private const val INVALID_PARAMS_CODE = -1
    private const val SEND_REQ_FAILED_CODE = -2
    private const val TIMEOUT_CODE = -3

    private data class Pending(
        val cont: CancellableContinuation<ShareResult>,
        val platform: SharePlatform,
        val contentType: ShareContentType,
    )

    private val lock = Any()

    /**
     * Volatile so onResp can take a snapshot without the lock; only installPending and
     * clearPending change it, under the lock.
     */
    @Volatile
    private var pending: Pending? = null

    suspend fun share(
        wxApi: IWXAPI,
        data: ShareData,
        scene: Int,
    ): ShareResult {
        if (!wxApi.isWXAppInstalled) return ShareResult.NotInstalled
        val platform = scene.toSharePlatform()
        // Request building runs on the IO dispatcher because it may resolve and compress images; a
        // null request returns INVALID_PARAMS_CODE before anything is installed.
        val req = withContext(Dispatchers.IO) { buildReq(data, scene) } ?: return ShareResult.Failure(
            code = INVALID_PARAMS_CODE,
            message = "build WeChat req failed",
        )
        return try {
            withTimeout(SHARE_TIMEOUT_MS) {
                suspendCancellableCoroutine { cont ->
                    installPending(Pending(cont, platform, data.type))
                    // Short-circuit: the slot is cleared only when sendReq fails, and the share
                    // resumes only if the slot still held this continuation.
                    if (!wxApi.sendReq(req) && clearPending(cont)) {
                        cont.resume(ShareResult.Failure(SEND_REQ_FAILED_CODE, "wxApi.sendReq returned false"))
                    }
                    // 上层协程被取消时清理 pending，避免后续回调误传
                    cont.invokeOnCancellation { clearPending(cont) }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // The timeout is returned as an ordinary Failure result instead of rethrowing the
            // cancellation.
            clearPending()
            ShareResult.Failure(TIMEOUT_CODE, "share timeout")
        }
    }

    /**
     * 处理微信分享回调结果。
     */
    fun onResp(resp: BaseResp) {
        // One snapshot is used throughout, so the logged, emitted and resumed entry stay the same
        // even if share installs a new one meanwhile.
        val current = pending
        if (current == null) {
            LogUtil.w(TAG, "onResp 无 pending，忽略 errCode=${resp.errCode}")
            return
        }
        val result = resp.toShareResult()
        LogUtil.i(
            TAG,
            "onResp platform=${current.platform} type=${current.contentType} " +
                "result=$result errCode=${resp.errCode}",
        )
        // The event is emitted before the resume check, so listeners get it even when the waiting
        // coroutine is already gone.
        ShareResultEventBus.emit(
            ShareResultEvent(
                platform = current.platform,
                type = current.contentType,
                result = result,
            ),
        )
        // If another share replaced this entry after the snapshot, clearPending returns false and
        // the newer share is left waiting; installPending has already resumed this one with
        // Cancel.
        if (clearPending(current.cont) && current.cont.isActive) {
            current.cont.resume(result)
        }
    }

    private fun buildReq(
        data: ShareData,
        scene: Int,
    ): SendMessageToWX.Req? {
        val wxMsg = WXMediaMessage()
        // Null title or description become empty strings.
        wxMsg.title = data.title ?: ""
        wxMsg.description = data.desc ?: ""

        when (data.type) {
            ShareContentType.web -> {
                val url = data.resolvedUrl()?.takeIf { it.isNotBlank() }
                if (url == null) {
                    LogUtil.w(TAG, "web 分享缺少 url")
                    return null
                }
                wxMsg.mediaObject = WXWebpageObject().apply { webpageUrl = url }
                attachThumb(wxMsg, data)
            }

            ShareContentType.image -> {
                // For image shares, the full image is compressed as the payload and the
                // uncompressed original is passed as the thumbnail fallback.
                val original = ShareImageResolver.resolveImage(data) ?: run {
                    LogUtil.w(TAG, "image 分享无可用图片")
                    return null
                }
                val compressed = ShareImageCompressor.compressOriginal(original)
                wxMsg.mediaObject = WXImageObject(compressed)
                // A missing thumbnail is only logged, and the request is still sent.
                if (attachThumb(wxMsg, data, original) == null) {
                    LogUtil.w(TAG, "image 分享未能生成缩略图")
                }
            }

            ShareContentType.text -> {
                val text = data.text?.takeIf { it.isNotBlank() } ?: run {
                    LogUtil.w(TAG, "text 分享缺少文本")
                    return null
                }
                wxMsg.mediaObject = WXTextObject(text)
                // Text shares overwrite the description with the shared text.
                wxMsg.description = text
            }
        }

        return SendMessageToWX.Req().apply {
            // Each request gets a random transaction id; onResp matches responses by the single
            // pending slot, not by this id.
            transaction = UUID.randomUUID().toString()
            message = wxMsg
            this.scene = scene
        }
    }

    private fun attachThumb(
        wxMsg: WXMediaMessage,
        data: ShareData,
        fallbackBytes: ByteArray? = null,
    ): ByteArray? {
        // The thumbnail source is the resolved thumb, otherwise fallbackBytes; with neither,
        // thumbData is left unset and null is returned.
        val thumbSource = ShareImageResolver.resolveThumb(data) ?: fallbackBytes ?: return null
        val compressed = ShareImageCompressor.compressThumb(thumbSource)
        wxMsg.thumbData = compressed
        return compressed
    }

    private fun installPending(next: Pending) {
        synchronized(lock) {
            val previous = pending
            pending = next
            // A previous share is resumed only while still active, and the Cancel event is emitted
            // only in that case.
            if (previous != null && previous.cont.isActive) {
                previous.cont.resume(ShareResult.Cancel)
                ShareResultEventBus.emit(
                    ShareResultEvent(previous.platform, previous.contentType, ShareResult.Cancel),
                )
            }
        }
    }

    /**
     * @param expected 仅当 pending 为该 cont 时才清理；用于取消回调误删新一次分享。
     * @return 是否清理成功
     */
    private fun clearPending(expected: CancellableContinuation<ShareResult>? = null): Boolean =
        synchronized(lock) {
            val current = pending ?: return@synchronized false
            // Example: share A is cancelled after share B was installed; clearPending(A) finds B's
            // continuation, returns false and keeps B.
            if (expected != null && current.cont != expected) return@synchronized false
            pending = null
            true
        }

    private fun BaseResp.toShareResult(): ShareResult =
        when (errCode) {
            BaseResp.ErrCode.ERR_OK -> ShareResult.Success
            BaseResp.ErrCode.ERR_USER_CANCEL -> ShareResult.Cancel
            else -> ShareResult.Failure(errCode, errStr)
        }

    private fun Int.toSharePlatform(): SharePlatform =
        if (this == SendMessageToWX.Req.WXSceneTimeline) {
            SharePlatform.wechatTimeline
        } else {
            SharePlatform.wechatSession
        }
}

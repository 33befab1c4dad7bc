/*
 * Turns the QQ SDK's IUiListener callbacks into a single ShareResult passed to the dispatch
 * lambda. Completion becomes Success, an error becomes Failure, and cancellation becomes Cancel;
 * warnings are only logged. All three outcome callbacks go through deliver, whose flag lets only
 * the first outcome reach dispatch.
 */
package com.lorvoro.nook_client.share.qq

import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.share.ShareResult
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

/**
 * QQ 分享回调适配：桥接 tauth.IUiListener 到共享层 ShareResult。
 *
 * - onComplete : Any? → Success
 * - onError    : UiError → Failure(errorCode, errorMessage ?: errorDetail)
 * - onCancel   : Unit → Cancel
 *
 * 结果只派发一次，后续回调被忽略。
 */
class QQShareUiListener(
    private val dispatch: (ShareResult) -> Unit,
) : IUiListener {

    companion object {
        private const val TAG = "QQShareUiListener"
    }

    /**
     * Set by the first deliver call and never reset, so an instance reports at most one result.
     * Reusing the instance for a later share would drop that share's result.
     */
    @Volatile
    private var dispatched = false

    override fun onComplete(obj: Any?) {
        LogUtil.d(TAG, "onComplete obj=$obj")
        deliver(ShareResult.Success)
    }

    override fun onError(e: UiError) {
        LogUtil.w(TAG, "onError code=${e.errorCode} msg=${e.errorMessage} detail=${e.errorDetail}")
        // When errorMessage is null, errorDetail is used as the failure message instead.
        deliver(ShareResult.Failure(e.errorCode, e.errorMessage ?: e.errorDetail))
    }

    override fun onCancel() {
        LogUtil.d(TAG, "onCancel")
        deliver(ShareResult.Cancel)
    }

    // SDK 警告，这里只做日志。
    override fun onWarning(code: Int) {
        LogUtil.d(TAG, "onWarning code=$code")
    }

    private fun deliver(result: ShareResult) {
        if (dispatched) return
        dispatched = true
        dispatch(result)
    }

}

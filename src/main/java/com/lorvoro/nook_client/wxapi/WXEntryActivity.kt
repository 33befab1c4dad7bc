/*
 * Entry Activity for WeChat open SDK callbacks. Each incoming intent is passed to the WXAPI held
 * by ShareManager, which calls onReq or onResp on this handler. A request with a non-empty
 * messageExt becomes a deep link, which is parsed, saved as pending, tracked, and then forwarded.
 * Each response goes to the share helper. Each callback, and each intent that cannot be
 * dispatched, ends in finish().
 */
package com.lorvoro.nook_client.wxapi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.deeplink.DeepLinkLauncher
import com.lorvoro.nook_client.deeplink.DeepLinkParser
import com.lorvoro.nook_client.deeplink.DeepLinkTracker
import com.lorvoro.nook_client.deeplink.PendingDeepLinkManager
import com.lorvoro.nook_client.share.ShareManager
import com.lorvoro.nook_client.share.wechat.WeChatShareHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信回调入口。
 *
 * ## 职责
 *  - onReq  -> 把 messageExt 转成 DeepLinkRequest，存 PendingDeepLinkManager，再 forward 出去
 *  - onResp -> 分享结果交给 WeChatShareHelper 处理
 *  - finish() -> 回调结束后立即关闭本 Activity
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dispatchIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent() would still return the intent that first created this
        // Activity instead of the newest one from WeChat.
        setIntent(intent)
        dispatchIntent(intent)
    }

    /**
     * 交给 WXAPI.handleIntent 分发；handleIntent 返回 false 或抛异常时直接 finish。
     */
    private fun dispatchIntent(intent: Intent?) {
        if (intent == null) {
            LogUtil.w(TAG, "dispatchIntent: intent=null，直接 finish")
            finish()
            return
        }
        // ShareManager.init must have run earlier; without a registered API no callback can be
        // delivered, so the Activity closes at once.
        val api = ShareManager.wxApiOrNull()
        if (api == null) {
            LogUtil.w(TAG, "dispatchIntent: WXAPI 未初始化（ShareManager.init 未调用），直接 finish")
            finish()
            return
        }
        // A thrown exception is logged and mapped to false, so it is handled the same as an intent
        // the SDK did not accept.
        val handled = runCatching { api.handleIntent(intent, this) }
            .onFailure { LogUtil.e(TAG, "wxApi.handleIntent 抛异常", it) }
            .getOrDefault(false)
        if (!handled) finish()
    }

    override fun onReq(req: BaseReq) {
        LogUtil.i(
            TAG,
            "[DeepLink] onReq type=${req.type} class=${req.javaClass.simpleName}"
        )
        // 官方 SDK 按 req 类型把 messageExt 放在不同子对象
        val messageExt = when (req) {
            is LaunchFromWX.Req -> req.messageExt
            is ShowMessageFromWX.Req -> req.message?.messageExt
            else -> null
        }
        // Null and empty strings both skip the deep-link path. finish() comes after the launch so
        // this Activity closes only once forwarding has been started.
        if (!messageExt.isNullOrEmpty()) {
            LogUtil.i(
                TAG,
                "[DeepLink] onReq ${req.javaClass.simpleName} messageExt=$messageExt"
            )
            launchDeepLinkFromMessageExt(messageExt)
            finish()
            return
        }
        // Only the two launch request types log a warning here. Any other request type has no
        // messageExt and closes without a warning.
        if (req is LaunchFromWX.Req || req is ShowMessageFromWX.Req) {
            LogUtil.w(
                TAG,
                "[DeepLink] onReq ${req.javaClass.simpleName} empty messageExt, just finish"
            )
        }
        finish()
    }

    /**
     * 处理 messageExt：
     * 1. 把 messageExt 解析成结构化 DeepLinkRequest
     * 2. 记入 [PendingDeepLinkManager]
     * 3. [DeepLinkTracker.trackReceived] 上报
     * 4. 通过 [DeepLinkLauncher] forward（解析失败时 request 为 null 也照样 forward）
     */
    private fun launchDeepLinkFromMessageExt(messageExt: String) {
        // If Uri.parse throws, parsedUri is null, and that null is still passed to the parser.
        val parsedUri = runCatching { Uri.parse(messageExt) }.getOrNull()
        // The referrer in the form the parser reads (an app referrer naming WeChat's package), so
        // the entry is recorded as "wechat".
        val request = DeepLinkParser.parse(parsedUri, "android-app://com.tencent.mm")
        // The request is saved and tracked before forward runs, so the pending entry already
        // exists when forwarding starts.
        if (request != null) {
            PendingDeepLinkManager.put(this, request)
            DeepLinkTracker.trackReceived(request)
        } else {
            LogUtil.w(TAG, "[DeepLink] launchDeepLinkFromMessageExt: parse returned null messageExt=$messageExt")
        }
        DeepLinkLauncher.forward(this, request)
    }

    override fun onResp(resp: BaseResp) {
        LogUtil.d(TAG, "onResp type=${resp.type} errCode=${resp.errCode} errStr=${resp.errStr}")
        // The log line records errCode and errStr for every response before the helper interprets
        // the result.
        WeChatShareHelper.onResp(resp)
        // finish() runs after the helper, so the result is handed over before this Activity
        // closes.
        finish()
    }

    companion object {
        private const val TAG = "WXEntryActivity"
    }
}

/*
 * Acts as a screenless hop for an incoming link. onCreate reads the intent's URI and referrer and
 * turns them into a DeepLinkRequest. A parsed request is stored and reported. The activity then
 * always hands off to DeepLinkLauncher and closes itself, all in the same onCreate.
 */
package com.lorvoro.nook_client.deeplink

import android.app.Activity
import android.os.Bundle
import com.lorvoro.nook_client.baselib.utils.LogUtil

/**
 * 深链无界面中转页。
 *
 * 它只做三件事：
 *  1. 解析 Intent → DeepLinkRequest
 *  2. 暂存到 PendingDeepLinkManager + 埋点上报
 *  3. 交给 DeepLinkLauncher 启动目标页（MainActivity 或 SplashActivity）并 finish 自己
 *
 * 本 Activity 没有 UI，只负责转发。
 */
class DeepLinkJumpActivity : Activity() {

    companion object {
        private const val TAG = "DeepLinkJumpActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val incoming = intent
        val uri = incoming?.data
        // Any exception while reading the referrer becomes null, so parsing and forwarding still
        // run.
        val referrer = runCatching {
            this@DeepLinkJumpActivity.referrer?.toString()
        }.getOrNull()

        // ─── [DeepLink] 入口日志 ───────────────────────────────
        LogUtil.i(
            TAG,
            "[DeepLink] incoming uri=$uri " +
                    "scheme=${uri?.scheme} host=${uri?.host} path=${uri?.path} query=${uri?.query} " +
                    "referrer=$referrer"
        )

        val request = DeepLinkParser.parse(uri, referrer)
        if (request != null) {
            PendingDeepLinkManager.put(this, request)
            DeepLinkTracker.trackReceived(request)
        } else {
            LogUtil.w(TAG, "[DeepLink] parse returned null — URL not recognized, forwarding plain launch")
        }

        // 无请求也转发，按普通启动处理
        DeepLinkLauncher.forward(this, request)
        finish()
        // Called right after finish; passing 0, 0 suppresses the transition animation so this hop
        // is not seen.
        overridePendingTransition(0, 0)
    }
}

/*
 * Picks where a link lands: MainActivity when MainActivityLiveTracker reports it alive, otherwise
 * SplashActivity. The request travels as a Bundle extra under DeepLinkRequest.EXTRA_DEEPLINK.
 */
package com.lorvoro.nook_client.deeplink

import android.content.Context
import android.content.Intent
import com.lorvoro.nook_client.MainActivity
import com.lorvoro.nook_client.splash.SplashActivity

/**
 * 深链冷/热启动的目标页选择器。
 *
 * 路由策略：
 * - 如果 MainActivity 当前存活（热启动）：直接启动 MainActivity，并加 FLAG_ACTIVITY_CLEAR_TOP |
 *   FLAG_ACTIVITY_SINGLE_TOP。
 * - 否则（冷启动）：启动 SplashActivity。
 */
object DeepLinkLauncher {

    fun forward(context: Context, request: DeepLinkRequest?) {
        val isMainAlive = MainActivityLiveTracker.isAlive()
        val target: Class<*> = if (isMainAlive) MainActivity::class.java else SplashActivity::class.java

        val launch = Intent(context, target).apply {
            // NEW_TASK lets the start work from any Context, not only an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (isMainAlive) {
                // CLEAR_TOP with SINGLE_TOP reuses the live MainActivity, delivering this intent
                // to its onNewIntent and removing activities above it.
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
            // A null request adds no extra, so the target starts as a plain launch.
            if (request != null) {
                putExtra(DeepLinkRequest.EXTRA_DEEPLINK, request.toBundle())
            }
        }
        context.startActivity(launch)
    }
}

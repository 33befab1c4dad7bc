/*
 * Decides what to do with the request held by PendingDeepLinkManager whenever an activity asks. It
 * peeks the request and holds it back while login or onboarding is unfinished. Otherwise it
 * consumes the request, reports it to DeepLinkTracker and hands it to an action-specific opener.
 * Each opener reads string params from the request and navigates through ARouter paths. Callers
 * fall back to their normal flow only when false is returned.
 */
package com.lorvoro.nook_client.deeplink

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.MainActivity
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraftRepository

/**
 * DeepLink 路由派发中心。
 *
 * 规则：
 *  - 有 pending 且 logged in → 消费 + 派发
 *  - 有 pending 但未登录 → 保留（不消费） · 跳登录
 *  - 没 pending → no-op
 */
object DeepLinkRouter {

    private const val TAG = "DeepLinkRouter"

    /**
     * @return true=有 pending（已派发或保留待后续处理）false=无 pending 需正常流程
     */
    fun consumeIfAny(activity: Activity): Boolean {
        val ctx = activity as Context
        // peek leaves the request stored, so the gates below can return early and a later call,
        // for example after login, sees the same request until it expires.
        val pending = PendingDeepLinkManager.peek(ctx) ?: return false

        // requireLogin 门禁
        if (pending.requireLogin && !UserSessionManager.isLoggedIn(ctx)) {
            LogUtil.i(TAG, "[DeepLink] requireLogin but not logged in — defer")
            // 兜底重定向登录
            ARouter.getInstance().build("/app/login").navigation(ctx)
            // Returns true although nothing was dispatched, so the caller skips its normal flow
            // while the login page opens.
            return true
        }

        // onboarding V2 未完成前不派发 · pending 保留
        val uid = UserSessionManager.getUserId(ctx)
        if (pending.requireLogin && !OnboardingDraftRepository.isCompleted(ctx, uid)) {
            LogUtil.i(TAG, "[DeepLink] onboarding V2 not done — pending retained")
            return true
        }

        // Consume happens before dispatch, so an action that fails validation below is dropped
        // rather than retried.
        PendingDeepLinkManager.consume(ctx)
        DeepLinkTracker.trackConsumed(pending)

        dispatchAction(activity, pending)
        return true
    }

    private fun dispatchAction(activity: Activity, req: DeepLinkRequest) {
        // Unknown actions are only logged; the request is already consumed and true is still
        // returned.
        when (req.action) {
            "open_main_tab" -> openMainTab(activity, req)
            "open_task_detail" -> openTaskDetail(activity, req)
            "open_evaluation_options" -> openEvaluationOptions(activity, req)
            "open_chatbot" -> openChatbot(activity)
            else -> LogUtil.w(TAG, "[DeepLink] unrecognized action=${req.action} uri=${req.rawUri}")
        }
    }

    private fun openEvaluationOptions(activity: Activity, req: DeepLinkRequest) {
        // Missing, non-numeric or non-positive ids collapse to 0 or below and are rejected, e.g.
        // "abc" → null → 0L → logged and skipped. An absent questionnaireType is sent as an empty
        // string.
        val qid = req.params["questionnaireId"]?.toLongOrNull() ?: 0L
        if (qid <= 0L) {
            LogUtil.w(TAG, "[DeepLink] evaluation_options missing questionnaireId uri=${req.rawUri}")
            return
        }
        ARouter.getInstance()
            .build("/app/evaluation/options")
            .withLong("questionnaire_id", qid)
            .withString("questionnaire_type", req.params["questionnaireType"] ?: "")
            .navigation(activity)
    }

    private fun openTaskDetail(activity: Activity, req: DeepLinkRequest) {
        val taskId = req.params["taskId"].orEmpty()
        if (taskId.isEmpty()) {
            LogUtil.w(TAG, "[DeepLink] task_detail missing taskId uri=${req.rawUri}")
            return
        }
        ARouter.getInstance().build("/app/task_detail")
            .withString("taskId", taskId)
            .navigation(activity)
    }

    private fun openMainTab(activity: Activity, req: DeepLinkRequest) {
        // A missing or non-numeric tab falls back to 1, e.g. tab=x → 1; both branches deliver it
        // under the same homeSelectedTab extra.
        val tab = req.params["tab"]?.toIntOrNull() ?: 1
        if (activity is MainActivity) {
            // 已在 MainActivity · 走 FLAG_ACTIVITY_SINGLE_TOP 触发 onNewIntent
            // (activity 也是当前 activity · startActivity 不创建新实例)
            val intent = Intent(activity, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                putExtra("homeSelectedTab", tab)
            }
            activity.startActivity(intent)
        } else {
            ARouter.getInstance().build("/app/main")
                .withInt("homeSelectedTab", tab)
                .navigation(activity)
        }
    }

    /**
     * 跳转 chatbot 页
     */
    private fun openChatbot(activity: Activity) {
        ARouter.getInstance().build("/app/chatbot").navigation(activity)
    }
}

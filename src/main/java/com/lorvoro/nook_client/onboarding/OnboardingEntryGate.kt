/*
 * Decides whether a signed-in user goes to the main page or continues onboarding. resolveEntry
 * first refreshes the local session from the profile endpoint, then asks TutorialStatusManager for
 * the server's tutorial status. A true result marks the user's onboarding draft completed and
 * clears it before returning MAIN; anything else returns ONBOARDING. Cancellation is rethrown, and
 * any other exception maps to LOGIN.
 */
package com.lorvoro.nook_client.onboarding

import android.content.Context

import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.service.TutorialStatusManager
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraftRepository
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import com.lorvoro.nook_client.page.online.data.model.displayAvatarUrl

import java.util.concurrent.CancellationException

/**
 * 已登录用户应进入引导流还是主页：
 * - 拉取 Profile 写入本地会话（失败只记录日志）
 * - 以服务端 [TutorialStatusManager.syncFromServer] 为准；返回 true 即标记完成并清本地引导草稿
 *
 * resolveEntry 返回 [EntryDecision.MAIN] 表示已完成教程、应进入主页；
 * [EntryDecision.ONBOARDING] 表示应继续引导；出现异常时返回 [EntryDecision.LOGIN]
 */
object OnboardingEntryGate {
    enum class EntryDecision {
        LOGIN,
        ONBOARDING,
        MAIN
    }

    suspend fun resolveEntry(context: Context, logResults: Boolean = true ): EntryDecision {
        return try {
            var talkShow = false

            try {
                val profileApi = HttpRequest.create(ProfileApi::class.java)
                val resp = profileApi.getProfile()
                if (resp.isSuccess) {
                    talkShow = true
                    val data = resp.data
                    if (data != null) {
                        // The session is updated only when the response carries data, so a
                        // successful but empty profile leaves the stored nickname and avatar
                        // unchanged.
                        UserSessionManager.updateUserInfo(
                            context,
                            data.nickname,
                            data.displayAvatarUrl(),
                            data.nookNumber
                        )
                    }
                }
            } catch (e: Throwable) {
                // 忽略资料拉取错误
                if (e is CancellationException) throw e
                // A failed profile fetch is only logged, so the tutorial check still runs and the
                // result can still be MAIN or ONBOARDING.
                LogUtil.e("OnboardingEntryGate", "fetch profile failed",e)
                talkShow = true
            }
            val uid = UserSessionManager.getUserId(context)
            val completed = TutorialStatusManager.syncFromServer()
            // Only an exact true leads to MAIN; any other result keeps the user in onboarding.
            if (completed == true) {
                OnboardingDraftRepository.setCompleted(context, uid)
                OnboardingDraftRepository.clearAllForUser(context, uid)
                 EntryDecision.MAIN
            } else {
                 EntryDecision.ONBOARDING
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // ✅ 让协程取消正常传播，避免被当成业务异常
            throw e
        } catch (e: Exception) {
            // ❗只处理真正的业务/运行时异常
            LogUtil.e("OnboardingEntryGate", "resolveEntry exception",e)
             // Profile errors never reach this handler, so LOGIN comes from a failure in the
             // status sync or the draft repository calls.
             EntryDecision.LOGIN
        }
    }
}

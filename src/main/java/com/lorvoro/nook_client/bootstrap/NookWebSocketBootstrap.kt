/*
 * Installs one account WebSocket client on the application and turns its successful
 * emoji-generation events into profile updates. The chosen socket address also sets the log upload
 * address. The token is passed as a lambda, so the client reads the session value whenever it
 * calls it rather than a copy taken at install time. For each usable event, the code updates the
 * server profile, then copies the returned fields into the session, then signals the persona
 * change, and only then requests talent generation.
 */
package com.lorvoro.nook_client.bootstrap

import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.baselib.agentsocket.AgentWebSocketClient
import com.lorvoro.nook_client.baselib.debug.EnvManager
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import com.lorvoro.nook_client.page.online.data.api.TalentApi
import com.lorvoro.nook_client.page.online.data.requestGenUserTalentAfterProfileUpdated
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 账号 WebSocket：token 与登录态来自 [UserSessionManager]，通过函数式 API 注入 [AgentWebSocketClient.create]。
 */
fun NookApplication.installWebSocketAndEmojiProfileSync(
    applicationScope: CoroutineScope,
) {
    // The debug environment's CUSTOM address replaces the socket address when chosen.
    val wsBaseUrl = if (EnvManager.getCurrentEnv() == EnvManager.Env.CUSTOM) EnvManager.getCustomWsUrl() else "wss://ws.example"
    // 上传地址派生自 WebSocket 地址：wss://host -> https://host，ws://host -> http://host，再拼接日志接口路径。
    LogUtil.setUploadUrl(
        wsBaseUrl
            .replace("wss://", "https://")
            .replace("ws://", "http://")
            .trimEnd('/') + "/api/file/upload/log"
    )

    val client = AgentWebSocketClient.create(
        AgentWebSocketClient.Config(
            context = this,
            baseUrl = wsBaseUrl,
            tokenProvider = { UserSessionManager.getToken(this) },
            loginState = UserSessionManager.loginStateFlow,
            debug = false,
        )
    )
    bindWebSocketClient(client)

    // 在 Application 级监听 emoji_generation 并尝试更新 profile。
    applicationScope.launch {
        // Collection lasts as long as applicationScope, and events are handled one at a time, so a
        // slow profile update delays the events after it.
        client.emojiGenerationEvents.collect { ev ->
            if (!ev.isSuccess) return@collect
            // Failed events, a null URL and a blank URL such as "  " all return before any network
            // call.
            val url = ev.generatedImageUrl ?: return@collect
            if (url.isBlank()) return@collect
            // A thrown network or parsing error is only logged, so one bad event does not stop the
            // collector.
            runCatching {
                val profileApi = HttpRequest.create(ProfileApi::class.java)
                val updateRed = profileApi.updateProfile(mapOf("personaImageUrl" to url))
                val p = updateRed.data
                if (updateRed.isSuccess && p != null) {
                    // The server's own personaImageUrl is preferred; if it comes back blank, the
                    // event URL is used instead.
                    val persona = p.personaImageUrl?.takeIf { it.isNotBlank() }
                        ?: url.takeIf { it.isNotBlank() }
                        ?: p.avatarUrl?.takeIf { it.isNotBlank() }
                    // The session's avatarUrl receives the persona image chosen above, not the
                    // profile's avatarUrl.
                    UserSessionManager.updateUserInfo(
                        this@installWebSocketAndEmojiProfileSync,
                        nickname = p.nickname,
                        avatarUrl = persona,
                        nookNumber = p.nookNumber,
                    )
                    // 通知人设图已更新
                    UserSessionManager.notifyPersonaImageUpdated()
                    // 资料更新后请求生成用户天赋
                    val talentApi = HttpRequest.create(TalentApi::class.java)
                    requestGenUserTalentAfterProfileUpdated(talentApi, p)
                }
            }.onFailure { e ->
                LogUtil.e("NookApp", "emoji_generation updateProfile failed", e)
            }
        }
    }
}

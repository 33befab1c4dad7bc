// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: sign-in (LoginApi) and sign-out (AccountApi).
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonObject

/** The app's own check (PhoneValidator.isValidChinesePhoneNumber): 11 digits, 1 then 3-9. */
private val PHONE = Regex("^1[3-9]\\d{9}$")

/** The verify screen takes exactly 4 digits (VerifyCodeScreen.VERIFY_CODE_LENGTH). */
private const val SMS_CODE_LENGTH = 4
private const val SMS_CODE_TTL_MS = 5 * 60 * 1000L

internal fun RouteTable.installAuthRoutes(state: BackendState) {
    // LoginApi.sendSmsCode: {"phone"} -> ApiResponse<EmptyData>
    post("/api/auth/send-sms", Auth.NONE) { call ->
        val phone = call.jsonBody()?.stringOrNull("phone")?.trim()
        when {
            phone.isNullOrEmpty() -> fail(400, "请输入手机号")
            !PHONE.matches(phone) -> fail(400, "手机号格式不正确")
            else -> {
                val code = (0 until SMS_CODE_LENGTH).joinToString("") { state.random.nextInt(10).toString() }
                state.smsCodes[phone] = SmsCode(code, System.currentTimeMillis())
                state.lastSmsCode[phone] = code
                ok(null, "验证码已发送")
            }
        }
    }

    // LoginApi.login: {"phone","code"} -> ApiResponse<LoginResponse>
    post("/api/auth/login", Auth.NONE) { call ->
        val body = call.jsonBody()
        val phone = body?.stringOrNull("phone")?.trim()
        val code = body?.stringOrNull("code")?.trim()
        val issued = phone?.let { state.smsCodes[it] }
        when {
            phone.isNullOrEmpty() || !PHONE.matches(phone) -> fail(400, "手机号格式不正确")
            code.isNullOrEmpty() -> fail(400, "请输入验证码")
            issued == null || System.currentTimeMillis() - issued.issuedAt > SMS_CODE_TTL_MS ->
                fail(400, "验证码已失效，请重新获取")
            issued.code != code -> fail(400, "验证码错误")
            else -> {
                // A code signs in once.
                state.smsCodes.remove(phone)
                val (user, isNew) = state.findOrCreateUser(phone)
                val token = state.issueToken(user)
                ok(loginResponse(user, token, isNew), "登录成功")
            }
        }
    }

    // AccountApi.logout: DELETE, no body -> ApiResponse<EmptyData>
    delete("/api/acc/logout") { call ->
        state.revokeToken(checkNotNull(call.token))
        ok(null, "已退出登录")
    }
}

/** LoginResponse: token, userId (Int), phone, newUser, userInfo {id (String), nickname, avatar, nookNumber}. */
private fun loginResponse(user: User, token: String, isNew: Boolean) = JsonObject().apply {
    addProperty("token", token)
    addProperty("userId", user.id)
    addProperty("phone", user.phone)
    addProperty("newUser", isNew)
    add("userInfo", JsonObject().apply {
        addProperty("id", user.id.toString())
        addProperty("nickname", user.nickname)
        addProperty("avatar", user.displayAvatar)
        addProperty("nookNumber", user.nookNumber)
    })
}

// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: cancelling the account (AccountApi): an SMS code
// for deactivation sent to the signed-in user's phone (read with NookBackend.lastSmsCode), and
// the deactivation itself, which deletes the user with all its tokens.
package com.lorvoro.nook_client.stubs.server

/** Same length and lifetime as the login codes (AuthRoutes). */
private const val DEACTIVATE_CODE_LENGTH = 4
private const val DEACTIVATE_CODE_TTL_MS = 5 * 60 * 1000L

/** The deactivation code that is valid per user id (kept apart from login codes: one can't stand for the other). */
private val deactivateCodes = HashMap<Int, SmsCode>()

internal fun RouteTable.installAccountRoutes(state: BackendState) {
    // AccountApi.sendDeactivateSms: no body -> ApiResponse<EmptyData>
    post("/api/auth/send-deactivate-sms") { call ->
        val code = (0 until DEACTIVATE_CODE_LENGTH).joinToString("") { state.random.nextInt(10).toString() }
        deactivateCodes[call.me.id] = SmsCode(code, System.currentTimeMillis())
        state.lastSmsCode[call.me.phone] = code
        ok(null, "验证码已发送")
    }

    // AccountApi.deactivate: {"code"} -> ApiResponse<EmptyData>
    post("/api/auth/deactivate") { call ->
        val code = call.jsonBody()?.stringOrNull("code")?.trim()
        val issued = deactivateCodes[call.me.id]
        when {
            code.isNullOrEmpty() -> fail(400, "请输入验证码")
            issued == null || System.currentTimeMillis() - issued.issuedAt > DEACTIVATE_CODE_TTL_MS ->
                fail(400, "验证码已失效，请重新获取")
            issued.code != code -> fail(400, "验证码错误")
            else -> {
                deactivateCodes.remove(call.me.id)
                state.removeUser(call.me)
                ok(null, "账号已注销")
            }
        }
    }
}

// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the user's profile (ProfileApi), tutorial state
// (TutorialApi) and behaviour tracking (BehaviorTrackingApi).
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** UserProfile fields the user may change through PUT api/users/profile. */
private val TEXT_FIELDS = setOf(
    "nickname", "avatarUrl", "personaImageUrl", "birthday", "birthplace", "region", "school", "occupation", "bio",
)

/** Allowed numbers of the numeric UserProfile fields (0 means unset where the app allows it). */
private val NUMBER_FIELDS = mapOf("gender" to 1..2, "zodiac" to 0..12, "mbti" to 0..16)

/** MbtiProfileConstants.ORDERED_TYPES's names are accepted too (the app's deserializer reads both). */
private val MBTI_NAME = Regex("^[EI][SN][TF][JP]$", RegexOption.IGNORE_CASE)

internal fun RouteTable.installUserRoutes(state: BackendState) {
    // ProfileApi.getProfile -> ApiResponse<UserProfile>
    get("/api/users/profile") { call -> ok(profileJson(call.me)) }

    // ProfileApi.updateProfile: a map of changed fields -> ApiResponse<UserProfile> (the merged profile)
    put("/api/users/profile") { call ->
        val patch = call.jsonBody() ?: return@put fail(400, "请求体必须是 JSON 对象")
        patch.entrySet().firstNotNullOfOrNull { (key, value) -> invalidField(key, value) }
            ?.let { return@put fail(400, it) }
        val profile = call.me.profile
        for ((key, value) in patch.entrySet()) {
            if (key !in TEXT_FIELDS && key !in NUMBER_FIELDS) continue // server-owned or unknown
            if (value.isJsonNull) profile.remove(key) else profile.add(key, value.deepCopy())
        }
        ok(profileJson(call.me), "更新成功")
    }

    // TutorialApi.isTutorialCompleted -> ApiResponse<Boolean>
    get("/api/user/tutorial/completed") { call -> ok(call.me.tutorialCompleted) }

    // TutorialApi.completeTutorial -> ApiResponse<Any>
    post("/api/user/tutorial/complete") { call ->
        call.me.tutorialCompleted = true
        ok(true)
    }

    // BehaviorTrackingApi.reportBehavior: BehaviorReportBody -> BehaviorReportResponse {code, message, timestamp}.
    // Optional auth: the app tracks before sign-in too (e.g. login_sms_submit).
    post("/api/user/behaviors", Auth.OPTIONAL) { call ->
        val body = call.jsonBody()
        val missing = listOf("time", "scene", "action").filter { body?.stringOrNull(it).isNullOrBlank() }
        if (body == null || missing.isNotEmpty()) {
            fail(400, "缺少字段: ${missing.joinToString()}")
        } else {
            state.behaviors += call.user?.id to body
            ok(null, "上报成功")
        }
    }
}

private fun invalidField(key: String, value: JsonElement): String? {
    if (value.isJsonNull) return if (key == "nickname") "昵称不能为空" else null
    if (key in TEXT_FIELDS) {
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) return "$key 必须是字符串"
        if (key == "nickname" && value.asString.isBlank()) return "昵称不能为空"
        return null
    }
    val range = NUMBER_FIELDS[key] ?: return null
    val primitive = value.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return "$key 取值无效"
    if (key == "mbti" && primitive.isString && MBTI_NAME.matches(primitive.asString.trim())) return null
    val number = primitive.asString.trim().toDoubleOrNull()
    return if (number == null || number % 1.0 != 0.0 || number.toInt() !in range) "$key 取值无效" else null
}

/** UserProfile as the app reads it: the stored fields plus the server-owned ones. */
internal fun profileJson(user: User): JsonObject = user.profile.deepCopy().apply {
    addProperty("nookNumber", user.nookNumber)
    addProperty("reservedPhone", user.phone)
    addProperty("historyReviewCompletedCount", user.reviewCardsCompleted)
    addProperty("unlockedTodayCount", user.unlockedToday)
}

/*
 * Builds the request body for the talent-generation endpoint from a user profile and sends it. The
 * birthday text is normalised to a full date-time, the birthplace is trimmed and the gender falls
 * back to 0; genUserTalentRequestFromProfile gathers all three. Both suspend senders share that
 * builder. They differ only in whether a failure is just logged or also reported back as false.
 */
package com.lorvoro.nook_client.page.online.data

import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.page.online.data.api.TalentApi
import com.lorvoro.nook_client.page.online.data.model.GenUserTalentRequest
import com.lorvoro.nook_client.page.online.data.model.TalentApiResponse
import com.lorvoro.nook_client.page.online.data.model.UserProfile

/**
 * 将用户资料中的生日（如 `2000-01-01` 或 `2000-01-01 08:30`）
 * 补全为 `yyyy-MM-dd HH:mm:ss`；时间部分无法识别时原样返回去除首尾空白后的值。
 */
fun normalizeBirthdayToHms(value: String?): String {
    val s = value?.trim().orEmpty()
    if (s.isEmpty()) return ""
    // Splitting at the first whitespace run keeps any later spaces inside the time part, e.g.
    // "2000-01-01 08:30" gives the date "2000-01-01" and the time "08:30", which then becomes
    // "2000-01-01 08:30:00".
    val parts = s.split(Regex("\\s+"), limit = 2)
    val datePart = parts.getOrNull(0)?.trim().orEmpty()
    if (datePart.isEmpty()) return ""
    val timePart = parts.getOrNull(1)?.trim()
    if (timePart.isNullOrEmpty()) return "$datePart 00:00:00"
    if (Regex("^\\d{2}:\\d{2}:\\d{2}$").matches(timePart)) return "$datePart $timePart"
    if (Regex("^\\d{2}:\\d{2}$").matches(timePart)) return "$datePart $timePart:00"
    // Any other time text, such as "8:30" with a one-digit hour, comes back as the whole trimmed
    // input rather than only the date part.
    return s
}

fun genUserTalentRequestFromProfile(profile: UserProfile?, isRealCreate: Boolean = true): GenUserTalentRequest {
    val place = profile?.birthplace?.trim().orEmpty()
    val gen = normalizeBirthdayToHms(profile?.birthday)
    // A null profile or null gender becomes 0, while a missing birthday or birthplace becomes an
    // empty string.
    val g = profile?.gender ?: 0
    return GenUserTalentRequest(
        addr = place,
        birthday  = gen,
        gender = g,
        isRealCreate = isRealCreate
    )
}

/**
 * 根据用户资料调用 `POST /api/talent/genUserTalent` 生成命盘，失败时仅记录日志。
 */
suspend fun requestGenUserTalentAfterProfileUpdated(
    talentApi: TalentApi,
    profile: UserProfile?,
    isRealCreate: Boolean = true
) {
    runCatching {
        talentApi.genUserTalent(genUserTalentRequestFromProfile(profile, isRealCreate))
    }.onFailure {
        LogUtil.w("GenUserTalent", "POST /api/talent/genUserTalent failed: ${it.message}")
    }
}

/**
 * 与 [requestGenUserTalentAfterProfileUpdated] 类似，但在请求失败或响应 isSuccess 为 false 时返回 false。
 * 默认 `isRealCreate = false`。
 */
suspend fun requestGenUserTalentAfterProfileUpdatedStrict(
    talentApi: TalentApi,
    profile: UserProfile?,
    isRealCreate: Boolean = false
): Boolean {
    return runCatching {
        talentApi.genUserTalent(genUserTalentRequestFromProfile(profile, isRealCreate)).isSuccess
    }.onFailure {
        LogUtil.w("GenUserTalent", "POST /api/talent/genUserTalent failed: ${it.message}")
    }.getOrDefault(false)
}

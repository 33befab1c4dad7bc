/*
 * Builds a ConfirmationSubmitPayload from a user profile, then turns that payload into string
 * query maps for two lookups. The birthday is stored as "date time" and later split on space, '-'
 * and ':' to recover its numbers.
 */
package com.lorvoro.nook_client.page.evaluation.data

import com.lorvoro.nook_client.page.online.data.model.UserProfile

/**
 * 从 [UserProfile] 构造问卷确认页 [ConfirmationSubmitPayload]；生辰为空时返回 null。
 */
fun UserProfile.toConfirmationSubmitPayloadOrNull(
    fallbackRegion: String,
): ConfirmationSubmitPayload? {
  val bd = birthday?.trim().orEmpty()
  // A null or blank birthday yields no payload.
  if (bd.isEmpty()) return null
  val genderStr =
      when (gender) {
        // Only code 2 maps to female; any other value, null included, becomes male.
        2 -> "female"
        else -> "male"
      }
  // Takes a non-blank birthplace first, then a non-blank region, and otherwise fallbackRegion.
  val reg =
      listOfNotNull(birthplace?.takeIf { it.isNotBlank() }, region?.takeIf { it.isNotBlank() })
          .firstOrNull() ?: fallbackRegion
  // "1995-03-08" becomes "1995-03-08 00:00", so a time part always exists.
  val dayStr = if (bd.contains(" ")) bd else "$bd 00:00"
  // Coordinates are always sent as 0.0.
  return ConfirmationSubmitPayload(
      gender = genderStr,
      birthday = dayStr,
      region = reg,
      latitude = 0.0,
      longitude = 0.0,
  )
}

/** 构造八字星盘查询参数；缺失或为 0 的日期字段取默认值 */
internal fun buildBaziXingpanQueryParams(payload: ConfirmationSubmitPayload): Map<String, String> {
  // With no time part, "0:0" is used.
  val (dateStr, timeStr) = payload.birthday.split(" ").let { it.firstOrNull().orEmpty() to (it.getOrNull(1) ?: "0:0") }
  // Non-numeric parts are dropped, so later parts shift left: "1995-x-8" gives month 8 and a
  // default day of 1.
  val datePartsRaw = dateStr.split("-").mapNotNull { it.toIntOrNull() }
  val timePartsRaw = timeStr.split(":").mapNotNull { it.toIntOrNull() }
  val year = datePartsRaw.getOrNull(0) ?: 1990
  val month = datePartsRaw.getOrNull(1) ?: 1
  val day = datePartsRaw.getOrNull(2) ?: 1
  val hour = timePartsRaw.getOrNull(0) ?: 0
  val minute = timePartsRaw.getOrNull(1) ?: 0
  // A zero year, month or day becomes 1990, 1 or 1; "female" maps to "0" and every other gender to
  // "1".
  return mapOf(
      "year" to (if (year == 0) 1990 else year).toString(),
      "month" to (if (month == 0) 1 else month).toString(),
      "day" to (if (day == 0) 1 else day).toString(),
      "hour" to (if (hour == 0) 0 else hour).toString(),
      "minute" to (if (minute == 0) 0 else minute).toString(),
      "second" to "0",
      "gender" to (if (payload.gender == "female") "0" else "1"),
      "suntime" to "1",
      "longitude" to (if (payload.longitude == 0.0) 0.0 else payload.longitude).toString(),
      "latitude" to (if (payload.latitude == 0.0) 0.0 else payload.latitude).toString(),
  )
}

/** 构造恋爱控制欲查询参数（仅 birthday / longitude / latitude） */
internal fun buildLoveControlDesireQueryParams(payload: ConfirmationSubmitPayload): Map<String, String> =
    mapOf(
        "birthday" to payload.birthday.trim(),
        "longitude" to (if (payload.longitude == 0.0) 0.0 else payload.longitude).toString(),
        "latitude" to (if (payload.latitude == 0.0) 0.0 else payload.latitude).toString(),
    )

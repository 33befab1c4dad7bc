/*
 * Holds the values from the initial profile entry, along with the time taken and the hesitation
 * time, as a tracking map and a summary.
 */
package com.lorvoro.nook_client.tracking.model.context

import com.lorvoro.nook_client.tracking.model.TypedTrackContext

data class InputInitialDataContext(
    val gender: String?,
    val birthday: String?,
    val location: String,
    val duration: Double,
    val hesitationSeconds: Double
) : TypedTrackContext {
    override fun toMap(): Map<String, Any> = buildMap {
        // A missing gender or birthday is dropped from the map but shown with a placeholder label
        // in the summary.
        gender?.let { put("gender", it) }
        birthday?.let { put("birthday", it) }
        put("location", location)
        put("duration", duration)
        put("hesitationSeconds", hesitationSeconds)
    }

    override fun toDesc(): String {
        val genderLabel = gender ?: "未填"
        val birthdayLabel = birthday ?: "未填"
        // duration and hesitationSeconds are Doubles, so a whole value such as 3 renders as 3.0.
        return "性别$genderLabel；生日$birthdayLabel；地点$location；录入耗时${duration}秒；犹豫${hesitationSeconds}秒"
    }
}

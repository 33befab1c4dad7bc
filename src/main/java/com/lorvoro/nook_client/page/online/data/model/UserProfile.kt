package com.lorvoro.nook_client.page.online.data.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * User profile returned by GET api/users/profile (and PUT after an update).
 * gender: 1 or 2; zodiac: 1..12 starting at Aries; mbti: storage index 1..16 into
 * [MbtiProfileConstants.ORDERED_TYPES] (0 or null means unset).
 */
data class UserProfile(
    @SerializedName("nickname")
    val nickname: String? = null,
    @SerializedName("nookNumber")
    val nookNumber: String? = null,
    @SerializedName("avatarUrl")
    val avatarUrl: String? = null,
    @SerializedName("personaImageUrl")
    val personaImageUrl: String? = null,
    @SerializedName("reservedPhone")
    val reservedPhone: String? = null,
    @SerializedName("gender")
    val gender: Int? = null,
    @SerializedName("birthday")
    val birthday: String? = null,
    @SerializedName("birthplace")
    val birthplace: String? = null,
    @SerializedName("region")
    val region: String? = null,
    @SerializedName("zodiac")
    val zodiac: Int? = null,
    @SerializedName("mbti")
    @JsonAdapter(MbtiStorageIndexDeserializer::class)
    val mbti: Int? = null,
    @SerializedName("school")
    val school: String? = null,
    @SerializedName("occupation")
    val occupation: String? = null,
    @SerializedName("bio")
    val bio: String? = null,
    @SerializedName("historyReviewCompletedCount")
    val historyReviewCompletedCount: Int? = null,
    @SerializedName("unlockedTodayCount")
    val unlockedTodayCount: Int? = null
)

/** The persona image wins over the avatar; blank strings count as missing. */
fun UserProfile?.displayAvatarUrl(): String? {
    val profile = this ?: return null
    return profile.personaImageUrl?.takeIf { it.isNotBlank() }
        ?: profile.avatarUrl?.takeIf { it.isNotBlank() }
}

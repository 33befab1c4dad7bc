/*
 * Sends the chosen birthday, plus a zodiac value when one can be computed from it, to the profile
 * API. On success it refreshes the session's user info and updates the shared Compose state that
 * closes the birthday sheet and resumes the onboarding video. A failed or throwing request only
 * shows a short toast and leaves all state untouched.
 */
package com.lorvoro.nook_client.onboarding

import android.content.Context
import android.widget.VideoView

import androidx.compose.runtime.MutableState

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import com.lorvoro.nook_client.page.online.data.model.displayAvatarUrl

internal suspend fun saveBirthday(
    birthday: String,
    profileApi: ProfileApi,
    context: Context,
    birthdayValueNow: MutableState<String?>,
    hasBirthdayNow: MutableState<Boolean>,
    birthdaySheetOpenScheduled: MutableState<Boolean>,
    showBirthdaySheet: MutableState<Boolean>,
    overlayPosMs: MutableState<Long>,
    videoViewRef: MutableState<VideoView?>
) {
    val zodiac = calculateZodiacFromBirthday(birthday)
    val resp = runCatching {
        val body = buildMap<String, Any> {
            put("birthday", birthday)
            // The zodiac key is left out of the body, not sent as null, when no zodiac is derived.
            if (zodiac != null) put("zodiac", zodiac)
        }
        profileApi.updateProfile(body)
    }.getOrNull()

    // A null resp, from an exception caught by runCatching, counts as a failure here.
    if (resp?.isSuccess == true) {
        val profile = resp.data
        if (profile != null) {
            UserSessionManager.updateUserInfo(
                context,
                profile.nickname,
                profile.displayAvatarUrl(),
                profile.nookNumber
            )
        }
        birthdayValueNow.value = birthday
        hasBirthdayNow.value = true
        birthdaySheetOpenScheduled.value = false
        showBirthdaySheet.value = false
        // This only moves the overlay forward: 2500 becomes 4000, while 6000 stays 6000.
        overlayPosMs.value = maxOf(overlayPosMs.value, 4000L)
        videoViewRef.value?.start()
    } else {
        ToastUtils.showShort(R.string.profile_update_failed)
    }
}

/*
 * Saves the chosen gender through the profile API and, on success, refreshes the session, records
 * the gender locally, closes the gender sheet and resumes the onboarding video. A failure shows a
 * toast and leaves all state as it was.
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

private suspend fun updateGenderProfile(
    gender: Int,
    profileApi: ProfileApi,
    context: Context,
    genderValueNow: MutableState<Int?>,
    hasGenderNow: MutableState<Boolean?>,
    genderSheetOpenScheduled: MutableState<Boolean>,
    showGenderSheet: MutableState<Boolean>,
    overlayPosMs: MutableState<Long>,
    videoViewRef: MutableState<VideoView?>,
) {
    val resp = runCatching {
        profileApi.updateProfile(mapOf("gender" to gender))
    }.getOrNull()

    if (resp == null || !resp.isSuccess) {
        ToastUtils.showShort(R.string.profile_update_failed)
        return
    }

    // Local gender state is set even when the response has no profile, and only the session
    // refresh depends on it.
    val profile = resp.data
    if (profile != null) {
        UserSessionManager.updateUserInfo(
            context = context,
            nickname = profile.nickname,
            avatarUrl = profile.displayAvatarUrl(),
            nookNumber = profile.nookNumber
        )
    }

    setGenderValueNow(genderValueNow, gender)
    setHasGenderNow(hasGenderNow, true)

    setGenderSheetOpenScheduled(genderSheetOpenScheduled, false)
    setShowGenderSheet(showGenderSheet, false)

    // 覆盖层位置至少推进到 2000ms，然后继续播放视频
    val currentMs = overlayPosMs.value
    // The position only moves forward, so 1500 becomes 2000 while 3200 stays 3200.
    val nextMs = currentMs.coerceAtLeast(2000L)
    setOverlayPosMs(overlayPosMs, nextMs)
    // Playback resumes only if a VideoView is held, and a null ref leaves the video stopped.
    videoViewRef.value?.start()
}

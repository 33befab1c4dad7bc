/*
 * Sends a profile update with an empty birthday and, on success, refreshes the session, closes the
 * birthday sheet and rewinds the onboarding video to 2000 ms before opening the gender sheet. A
 * failed call only shows a toast and changes no state.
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

private suspend fun updateBirthdayProfile(
    profileApi: ProfileApi,
    context: Context,
    birthdaySheetOpenScheduled: MutableState<Boolean>,
    birthdayValueNow: MutableState<String?>,
    hasBirthdayNow: MutableState<Boolean?>,
    showBirthdaySheet: MutableState<Boolean>,
    transitioningOverlayMs: MutableState<Long?>,
    videoViewRef: MutableState<VideoView?>,
    overlayPosMs: MutableState<Long>,
    showGenderSheet: MutableState<Boolean>,
) {
    // A thrown exception and a null response are handled the same way, and both end in the failure
    // toast.
    val resp = runCatching {
        profileApi.updateProfile(mapOf("birthday" to ""))
    }.getOrNull()

    if (resp == null || !resp.isSuccess) {
        ToastUtils.showShort(R.string.profile_update_failed)
        return
    }

    // Session info is refreshed only when the response carries a profile, but the sheet state
    // below changes either way.
    val profile = resp.data
    if (profile != null) {
        UserSessionManager.updateUserInfo(
            context = context,
            nickname = profile.nickname,
            avatarUrl = profile.displayAvatarUrl(),
            nookNumber = profile.nookNumber
        )
    }

    setBirthdaySheetOpenScheduled(birthdaySheetOpenScheduled, false)
    setBirthdayValueNow(birthdayValueNow, null)
    setHasBirthdayNow(hasBirthdayNow, false)
    setShowBirthdaySheet(showBirthdaySheet, false)

    // 跳回 2000ms 节点，短暂过渡后打开性别选择
    setTransitioningOverlayMs(transitioningOverlayMs, 2000L)
    seekVideoToOnboardingNode(videoViewRef.value, 2000L) { posMs -> overlayPosMs.value = posMs.toLong() }
    // The 280 ms pause lets the seek settle. After it, the overlay is pinned to exactly 2000 ms,
    // whatever position the seek callback reported.
    kotlinx.coroutines.delay(280)
    overlayPosMs.value = 2000L
    setTransitioningOverlayMs(transitioningOverlayMs, null)
    setShowGenderSheet(showGenderSheet, true)
}

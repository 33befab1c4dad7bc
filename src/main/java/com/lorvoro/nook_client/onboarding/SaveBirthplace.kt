package com.lorvoro.nook_client.onboarding

import android.content.Context
import android.widget.VideoView

import androidx.compose.runtime.MutableState

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import com.lorvoro.nook_client.page.online.data.model.displayAvatarUrl

import kotlinx.coroutines.delay

internal suspend fun saveBirthplace(
    profileApi: ProfileApi,
    context: Context,
    birthplaceSheetOpenScheduled: MutableState<Boolean>,
    birthPlaceValueNow: MutableState<String?>,
    hasBirthplaceNow: MutableState<Boolean>,
    showBirthplaceSheet: MutableState<Boolean>,
    transitioningOverlayMs: MutableState<Long?>,
    videoViewRef: MutableState<VideoView?>,
    overlayPosMs: MutableState<Long>,
    showBirthdaySheet: MutableState<Boolean>
) {
    val resp = runCatching {
        profileApi.updateProfile(mapOf("birthplace" to ""))
    }.getOrNull()
    // Returning early on failure or a thrown error leaves every sheet and overlay state untouched.
    if (resp?.isSuccess != true) {
        ToastUtils.showShort(R.string.profile_update_failed)
        return
    }

    val profile = resp.data
    if (profile != null) {
        UserSessionManager.updateUserInfo(
            context,
            profile.nickname,
            profile.displayAvatarUrl(),
            profile.nookNumber
        )
    }

    birthplaceSheetOpenScheduled.value = false
    birthPlaceValueNow.value = null
    hasBirthplaceNow.value = false
    showBirthplaceSheet.value = false
    // This is set before the seek and cleared after the 280 ms wait, so it spans the transition.
    transitioningOverlayMs.value = 4000L
    seekVideoToOnboardingNode(videoViewRef.value, 4000L) { overlayPosMs.value = it }
    delay(280L)
    // Writing 4000 again after the wait overrides whatever position the seek callback reported.
    overlayPosMs.value = 4000L
    transitioningOverlayMs.value = null
    // The birthday sheet opens only after the transition marker is cleared.
    showBirthdaySheet.value = true
}

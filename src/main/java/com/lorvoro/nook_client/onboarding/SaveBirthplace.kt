/*
 * Two onboarding handlers write the birthplace to the profile API and, on success, refresh the
 * session's user info before changing the Compose state that drives the sheets, the overlay and
 * the video. The internal one clears the birthplace, seeks to 4000 ms, pauses, then opens the
 * birthday sheet. The private one stores the address, also needs a strict talent request to
 * succeed, shows the energy calibration overlay, sends the tutorial query and restarts playback.
 * Any failure toasts and returns early.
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
import kotlinx.coroutines.delay
import com.lorvoro.nook_client.page.online.data.requestGenUserTalentAfterProfileUpdatedStrict
import com.lorvoro.nook_client.page.online.data.api.TalentApi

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
    // An exception is turned into null, so a network error and an unsuccessful response both take
    // the toast path.
    val resp = runCatching {
        profileApi.updateProfile(mapOf("birthplace" to ""))
    }.getOrNull()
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
    // transitioningOverlayMs is non-null only from before the seek until after the 280 ms pause.
    // Positions reported by the seek go into overlayPosMs, which is then pinned to 4000.
    transitioningOverlayMs.value = 4000L
    seekVideoToOnboardingNode(videoViewRef.value, 4000L) { overlayPosMs.value = it }
    delay(280L)
    overlayPosMs.value = 4000L
    transitioningOverlayMs.value = null
    // The birthday sheet opens only after the birthplace sheet is hidden and the pause has passed.
    showBirthdaySheet.value = true
}

private suspend fun saveBirthplace(
    profileApi: ProfileApi,
    talentApi: TalentApi,
    addr: String,
    onboardingEnterMs: Long,
    context: Context,
    birthplaceSheetOpenScheduled: MutableState<Boolean>,
    showBirthplaceSheet: MutableState<Boolean>,
    showEnergyCalibrationOverlay: MutableState<Boolean>,
    birthPlaceValueNow: MutableState<String>,
    hasBirthplaceNow: MutableState<Boolean>,
    overlayPosMs: MutableState<Long>,
    genderValueNow: MutableState<Int?>,
    birthdayValueNow: MutableState<String>,
    birthplaceSheetShownAtMs: MutableState<Long?>,
    videoViewRef: MutableState<VideoView?>,
) {
    // Commits latest birthplace to profile, then resumes playback.
    val resp = runCatching { profileApi.updateProfile(mapOf("birthplace" to addr)) }.getOrNull()
    if (resp?.isSuccess != true) {
        ToastUtils.showShort(R.string.profile_update_failed)
        return
    }
    resp.data?.let { UserSessionManager.updateUserInfo(context, it.nickname, it.displayAvatarUrl(), it.nookNumber) }
    // A false result returns before any sheet or overlay state changes, though the session info is
    // already updated.
    val talentOk = requestGenUserTalentAfterProfileUpdatedStrict(talentApi, resp.data, true)
    if (!talentOk) {
        ToastUtils.showShort(R.string.profile_update_failed)
        return
    }

    birthplaceSheetOpenScheduled.value = false
    showBirthplaceSheet.value = false
    showEnergyCalibrationOverlay.value = true
    birthPlaceValueNow.value = addr
    hasBirthplaceNow.value = true
    // This raises but never lowers the position: 5000 becomes 8000, while 9000 stays 9000.
    overlayPosMs.value = overlayPosMs.value.coerceAtLeast(8_000L)
    genderValueNow.value?.let { genderInt -> }
    val birthday = birthdayValueNow.value
    val generateOnboardingMs = (System.currentTimeMillis() - onboardingEnterMs).coerceAtLeast(0L)
    val endMs = System.currentTimeMillis()
    val startMs = birthplaceSheetShownAtMs.value ?: System.currentTimeMillis()
    val sheetDurationMs = (endMs - startMs).coerceAtLeast(0L)
    sendTutorialQuery(context)
    
    // 开始视频播放
    videoViewRef.value?.start()
}

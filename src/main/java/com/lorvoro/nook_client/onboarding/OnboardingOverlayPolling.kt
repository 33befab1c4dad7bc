/*
 * Drives the onboarding question sheets by sampling the VideoView position every 80 ms while a
 * view is bound. Each tick mirrors the position into overlayPosMs, then checks gender, birthday
 * and birthplace in that order. At most one sheet is triggered per tick, and a later sheet needs
 * the earlier answers. Triggering pauses the video, sets that sheet's scheduled flag and launches
 * a coroutine that shows the sheet.
 */
package com.lorvoro.nook_client.onboarding

import android.widget.VideoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Polls the video position and opens each missing sheet once playback reaches its mark.
internal suspend fun pollVideoOverlay(
    transitioningOverlayMsLatest: androidx.compose.runtime.State<Long?>,
    coroutineScope: CoroutineScope,
    videoViewRef: androidx.compose.runtime.MutableState<VideoView?>,
    overlayPosMs: androidx.compose.runtime.MutableState<Long>,
    hasGenderNow: androidx.compose.runtime.MutableState<Boolean>,
    showGenderSheet: androidx.compose.runtime.MutableState<Boolean>,
    genderSheetOpenScheduled: androidx.compose.runtime.MutableState<Boolean>,
    hasBirthdayNow: androidx.compose.runtime.MutableState<Boolean>,
    showBirthdaySheet: androidx.compose.runtime.MutableState<Boolean>,
    birthdaySheetOpenScheduled: androidx.compose.runtime.MutableState<Boolean>,
    hasBirthplaceNow: androidx.compose.runtime.MutableState<Boolean>,
    showBirthplaceSheet: androidx.compose.runtime.MutableState<Boolean>,
    birthplaceSheetOpenScheduled: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Returns at once if no view is bound. After that, clearing the reference ends the loop, which
    // is its only exit besides cancellation at delay.
    videoViewRef.value ?: return
    while (true) {
        val vvNow = videoViewRef.value ?: break
        val pos = vvNow.currentPosition
        // While a transition value is set, overlayPosMs keeps its last value instead of following
        // playback.
        if (transitioningOverlayMsLatest.value == null) {
            overlayPosMs.value = pos.toLong()
        }
        val hasGender = hasGenderNow.value
        val showGender = showGenderSheet.value
        val genderPending = genderSheetOpenScheduled.value
        if (!hasGender && !showGender && !genderPending && pos >= 2000L) {
            vvNow.pause()
            // This is set before launching, so a tick that runs before the launched coroutine sets
            // the show flag does not pause and schedule a second time.
            genderSheetOpenScheduled.value = true
            coroutineScope.launch {
                showGenderSheet.value = true
            }
        } else if (hasGender &&
            !hasBirthdayNow.value &&
            !showBirthdaySheet.value &&
            !birthdaySheetOpenScheduled.value &&
            pos >= 4000L
        ) {
            // This needs gender answered and at least 4000 ms. For example, at 5000 ms with gender
            // saved and no birthday, this branch fires.
            vvNow.pause()
            birthdaySheetOpenScheduled.value = true
            coroutineScope.launch {
                showBirthdaySheet.value = true
            }
        } else if (hasGender &&
            hasBirthdayNow.value &&
            !hasBirthplaceNow.value &&
            !showBirthplaceSheet.value &&
            !birthplaceSheetOpenScheduled.value &&
            pos >= 8000L
        ) {
            vvNow.pause()
            birthplaceSheetOpenScheduled.value = true
            coroutineScope.launch {
                showBirthplaceSheet.value = true
            }
        }
        // Polling interval, so a mark can be passed by up to about 80 ms before the pause.
        delay(80)
    }
}

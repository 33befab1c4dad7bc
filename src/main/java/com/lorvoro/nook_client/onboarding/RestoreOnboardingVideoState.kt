/*
 * Applies a saved onboarding step to the video once the VideoView is prepared, at most once. Steps
 * 1 and 2 pause at 4 s or 8 s, sync the overlay position and open the birthday or birthplace
 * sheet; step 0 and unknown steps play from the start.
 */
package com.lorvoro.nook_client.onboarding

import android.widget.VideoView

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private suspend fun restoreOnboardingVideoState(
    onEnterUpdated: State<() -> Unit>,
    isVideoPrepared: MutableState<Boolean>,
    videoViewRef: MutableState<VideoView?>,
    restore: MutableState<OnboardingRestoreState?>,
    didApplyRestore: MutableState<Boolean>,
    overlayPosMs: MutableState<Long>,
    birthdaySheetOpenScheduled: MutableState<Boolean>,
    showBirthdaySheet: MutableState<Boolean>,
    birthplaceSheetOpenScheduled: MutableState<Boolean>,
    showBirthplaceSheet: MutableState<Boolean>,
) {
    if (!isVideoPrepared.value) return
    val vv = videoViewRef.value ?: return
    val r = restore.value ?: return
    if (didApplyRestore.value) return
    // Set before branching, so later calls return early instead of seeking again.
    didApplyRestore.value = true
    when (r.step) {
        0 -> {
            vv.seekTo(0)
            overlayPosMs.value = 0L
            vv.start()
        }

        1 -> {
            vv.seekTo(4_000)
            vv.pause()
            overlayPosMs.value = 4_000L
            birthdaySheetOpenScheduled.value = true
            showBirthdaySheet.value = true
        }

        2 -> {
            vv.seekTo(8_000)
            vv.pause()
            overlayPosMs.value = 8_000L
            birthplaceSheetOpenScheduled.value = true
            showBirthplaceSheet.value = true
        }

        // Step 3 leaves the video untouched and only runs the latest enter callback.
        3 -> {
            onEnterUpdated.value()
        }

        else -> {
            vv.seekTo(0)
            vv.start()
        }
    }
}

/*
 * Effect cleanup that stops the bound VideoView and clears its prepared, completion and error
 * listeners. It reads the state when dispose runs, so a null view turns each call into a no-op.
 */
package com.lorvoro.nook_client.onboarding

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class OnboardingVideoDisposable(
    private val videoViewState: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        videoViewState.value?.stopPlayback()
        videoViewState.value?.setOnPreparedListener(null)
        videoViewState.value?.setOnCompletionListener(null)
        videoViewState.value?.setOnErrorListener(null)
    }
}

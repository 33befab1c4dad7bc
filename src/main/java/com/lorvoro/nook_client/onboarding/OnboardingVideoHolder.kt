/*
 * Wraps one VideoView, registers its prepared, completion and error listeners once and routes
 * their effects through a replaceable OnboardingVideoRuntimeHolder. updateRuntime swaps those
 * callbacks without registering the listeners again. bindVideoUriIfChanged loads a URL only when
 * it differs from the one held in the view's tag, and it resets the prepared and applied flags
 * first. On prepare, a saved restore step is applied once: it enters main, or seeks to a mark and
 * opens that sheet, or restarts the video.
 */
package com.lorvoro.nook_client.onboarding

import android.net.Uri
import android.widget.VideoView
import com.lorvoro.nook_client.baselib.utils.LogUtil

internal class OnboardingVideoHolder(
    private val videoView: VideoView,
) {
    private var listenersAttached: Boolean = false
    private var runtime: OnboardingVideoRuntimeHolder? = null

    fun updateRuntime(rt: OnboardingVideoRuntimeHolder) {
        this.runtime = rt
    }

    fun attachListenersOnceIfNeeded() {
        if (listenersAttached) return
        listenersAttached = true

        videoView.setOnPreparedListener { mp ->
            val rt = runtime ?: return@setOnPreparedListener
            rt.setVideoPrepared(true)
            rt.setVideoDurationMs(mp.duration)
            mp.setVolume(0f, 0f)

            val rs = rt.restore
            // didApply keeps repeated prepare callbacks for the same URL from seeking again.
            // bindVideoUriIfChanged clears it when a new URL is bound.
            if (rs != null && !rt.getDidApply()) {
                when (rs.step) {
                    OnboardingStep.DONE -> {
                        rt.onEnterMain()
                    }
                    OnboardingStep.BIRTHPLACE -> {
                        // 8000 and 4000 are the marks at which pollVideoOverlay opens the
                        // birthplace and birthday sheets, so the restore lands in the same paused
                        // state.
                        videoView.seekTo(8000)
                        videoView.pause()
                        rt.setShowBirthplaceSheet(true)
                    }
                    OnboardingStep.BIRTHDAY -> {
                        videoView.seekTo(4000)
                        videoView.pause()
                        rt.setShowBirthdaySheet(true)
                    }
                    OnboardingStep.GENDER -> {
                        videoView.seekTo(0)
                        videoView.start()
                    }
                    else -> {
                        // An unknown step restarts from the beginning, the same as GENDER.
                        videoView.seekTo(0)
                        videoView.start()
                    }
                }
                rt.setDidApply(true)
            }
        }

        videoView.setOnCompletionListener {
            val rt = runtime ?: return@setOnCompletionListener
            if (rt.getShouldEnterMainOnVideoComplete()) {
                rt.onEnterMain()
            }
        }

        videoView.setOnErrorListener { _, what, extra ->
            LogUtil.e("OnboardingActivity", "Onboarding VideoView onError what=$what extra=$extra")
            // A playback failure sends the user into main rather than retrying.
            runtime?.setVideoPrepared(false)
            runtime?.onEnterMain()
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            true
        }
    }

    fun bindVideoUriIfChanged(url: String) {
        // Tag key holding the currently bound video URL
        val prev = videoView.getTag(1313819442) as? String
        if (prev == url) return
        runtime?.setVideoPrepared(false)
        runtime?.setDidApply(false)
        videoView.setTag(1313819442, url)
        videoView.setVideoURI(Uri.parse(url))
    }
}

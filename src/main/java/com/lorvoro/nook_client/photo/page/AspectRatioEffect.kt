/*
 * Holds a suspend body that, each time it runs, passes the aspect ratio currently held in a
 * Compose state to the supplied callback.
 */
package com.lorvoro.nook_client.photo.page

import android.util.Rational

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class AspectRatioEffect(private val onAspectRatioChanged: (Rational) -> Unit, private val aspectRatio: MutableState<Rational>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        onAspectRatioChanged(aspectRatio.value)
    }
}

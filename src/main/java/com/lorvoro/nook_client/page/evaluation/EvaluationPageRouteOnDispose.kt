/*
 * Cleanup for a DisposableEffect. When the effect leaves composition or its keys change, dispose
 * detaches the observer from the owner's lifecycle, so it gets no further events.
 */
package com.lorvoro.nook_client.page.evaluation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class EvaluationPageRouteOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }

}

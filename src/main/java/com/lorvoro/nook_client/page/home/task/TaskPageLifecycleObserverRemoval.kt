/*
 * DisposableEffect result that unregisters the given observer from the owner's lifecycle on
 * dispose, so events stop reaching it after the effect leaves composition.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class TaskPageLifecycleObserverRemoval(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

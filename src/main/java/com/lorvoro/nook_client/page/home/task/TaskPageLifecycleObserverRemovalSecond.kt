/*
 * Same dispose behaviour as TaskPageLifecycleObserverRemoval: on dispose it removes the held
 * observer from the owner's lifecycle, ending its event delivery once the effect leaves.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class TaskPageLifecycleObserverRemovalSecond(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

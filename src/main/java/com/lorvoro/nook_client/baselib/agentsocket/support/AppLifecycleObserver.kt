/*
 * Tracks whether the whole app process is in the foreground and how long it spent in the
 * background, using the process-level onStart and onStop callbacks. onStop stamps the current
 * time, sets isForeground to false and calls onBackground. onStart turns that stamp into an
 * elapsed duration, clears it, sets isForeground to true and calls onForeground with the duration.
 * Nothing fires until register() has added the observer to the process lifecycle, and the
 * callbacks are read at event time, so they can be set before or after registering.
 */
package com.lorvoro.nook_client.baselib.agentsocket.support

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Observer for app foreground/background lifecycle events.
 *
 * Uses ProcessLifecycleOwner to detect when the entire app goes to background
 * or returns to foreground.
 */
class AppLifecycleObserver : DefaultLifecycleObserver {

    companion object {
        private const val TAG = "AppLifecycle"
    }

    /**
     * Callbacks for lifecycle events.
     */
    var onForeground: ((backgroundDurationMs: Long) -> Unit)? = null
    var onBackground: (() -> Unit)? = null

    /**
     * Zero means "no background stamp", so onStart reports 0 ms; for example, onStop at 10000 ms
     * and onStart at 25000 ms gives 15000 ms, logged as 15s.
     */
    private var backgroundSinceMs: Long = 0

    /**
     * Starts as true, so collectors see foreground until the first onStop.
     */
    private val _isForeground = MutableStateFlow(true)
    val isForeground: StateFlow<Boolean> = _isForeground.asStateFlow()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        val backgroundDuration = if (backgroundSinceMs > 0) {
            System.currentTimeMillis() - backgroundSinceMs
        } else {
            0L
        }
        // Clearing the stamp makes a second onStart without an onStop in between report 0 instead
        // of a stale duration.
        backgroundSinceMs = 0
        Logger.i(TAG, "App entered foreground, background duration=${backgroundDuration / 1000}s")
        _isForeground.value = true
        onForeground?.invoke(backgroundDuration)
    }

    override fun onStop(owner: LifecycleOwner) {
        backgroundSinceMs = System.currentTimeMillis()
        Logger.i(TAG, "App entered background")
        _isForeground.value = false
        onBackground?.invoke()
    }

    /**
     * Register this observer with the ProcessLifecycleOwner.
     */
    fun register() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Unregister this observer.
     */
    fun unregister() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }
}

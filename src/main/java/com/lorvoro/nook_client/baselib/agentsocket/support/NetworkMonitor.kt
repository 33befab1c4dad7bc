/*
 * Publishes whether the default network has internet as a StateFlow. The value is seeded at
 * construction and again in start, then kept current by a callback until stop; both are
 * synchronized and repeat-safe via registered.
 */
package com.lorvoro.nook_client.baselib.agentsocket.support

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the device has a usable network, from the system's default-network callbacks between
 * [start] and [stop].
 */
class NetworkMonitor(context: Context) {
    private val connectivity =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * connectivity must be declared above, or the seed would see null and report true.
     */
    private val _isAvailable = MutableStateFlow(currentlyAvailable())
    val isAvailable: StateFlow<Boolean> = _isAvailable.asStateFlow()

    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            _isAvailable.value = true
        }

        override fun onLost(network: Network) {
            // Re-checked rather than set false: if another network already provides internet, the
            // flow stays true.
            _isAvailable.value = currentlyAvailable()
        }
    }

    @Synchronized
    fun start() {
        if (registered) return
        val cm = connectivity ?: return
        _isAvailable.value = currentlyAvailable()
        // A failed registration leaves registered false, so a later start retries.
        runCatching { cm.registerDefaultNetworkCallback(callback) }.onSuccess { registered = true }
    }

    @Synchronized
    fun stop() {
        if (!registered) return
        runCatching { connectivity?.unregisterNetworkCallback(callback) }
        registered = false
    }

    private fun currentlyAvailable(): Boolean {
        val cm = connectivity ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}

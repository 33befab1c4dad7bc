package com.lorvoro.nook_client.platform

import androidx.compose.runtime.snapshots.Snapshot
import com.lorvoro.nook_client.host.Screen

/**
 * What a drawn frame does on a device: the global snapshot's changes are applied, then the layout pass a drawn frame makes on a device (lists compose their rows and dialogs their
 * content while being laid out), for every Compose root of every window; then [done] is waited for.
 */
internal fun waitLaidOut(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    Screen.waitUntil(timeoutMillis) {
        // State written outside a composition reaches it through the global snapshot's apply
        // notifications, which a device's frame sends; the JVM host's are not always running.
        Snapshot.sendApplyNotifications()
        Screen.idle(16)
        Screen.roots().forEach { it.measureAndLayoutForTest() }
        Screen.idle(16)
        done()
    }
}

package com.lorvoro.nook_client.platform

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import com.lorvoro.nook_client.host.Screen

/**
 * What a drawn frame does on a device: the global snapshot's changes are applied, then the layout pass a drawn frame makes on a device (lists compose their rows and dialogs their
 * content while being laid out), for every Compose root of every window; then [done] is waited for.
 */
internal fun waitLaidOut(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    releaseUiDispatcher()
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

/**
 * The main thread's Compose dispatcher is made once per thread and so outlives a test on the JVM
 * host; when a test ends with its dispatch message still queued, the host drops the message and
 * the dispatcher waits for it for ever (effects of later screens never run). A new process on a
 * device starts without that: the flags are cleared and what waits is run.
 */
internal fun releaseUiDispatcher() {
    val dispatcher = AndroidUiDispatcher.CurrentThread[ContinuationInterceptor] as AndroidUiDispatcher
    val type = AndroidUiDispatcher::class.java
    listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
        type.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
    type.getDeclaredMethod("performTrampolineDispatch").apply { isAccessible = true }.invoke(dispatcher)
}

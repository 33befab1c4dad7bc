/*
 * Effect result whose dispose detaches TaskLongPressMenuWindowOverlay when the owning Compose
 * effect ends.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.runtime.DisposableEffectResult

class TaskLongPressMenuDisposable : DisposableEffectResult {
    override fun dispose() {
        TaskLongPressMenuWindowOverlay.detach()
    }
}

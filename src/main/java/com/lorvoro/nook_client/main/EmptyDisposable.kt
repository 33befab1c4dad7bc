/*
 * Gives a DisposableEffect a result whose dispose does nothing.
 */
package com.lorvoro.nook_client.main

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}

/*
 * Scrolls a ScrollState to maxValue, its furthest offset, in one jump.
 */
package com.lorvoro.nook_client.chatbot.voice

import androidx.compose.foundation.ScrollState

/**
 * 最下部までスクロールするヘルパー
 */
suspend fun ScrollState.scrollToEnd() {
    scrollTo(maxValue)
}

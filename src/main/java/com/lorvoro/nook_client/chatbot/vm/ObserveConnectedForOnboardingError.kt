/*
 * Logs an onboarding connection-state flow error, with its message and throwable, through LogUtil.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.lorvoro.nook_client.baselib.utils.LogUtil

internal fun ObserveConnectedForOnboardingError(e: Throwable) {
    LogUtil.e("ChatViewModel", "onboarding connectionState flow error: " + e.message, e)
}

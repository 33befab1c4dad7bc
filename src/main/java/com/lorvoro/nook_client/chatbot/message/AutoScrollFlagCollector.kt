/*
 * Feeds a Boolean flow into the shared auto-scroll flag through a setter that the drag collector
 * also uses.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class AutoScrollFlagCollector(
    private val shouldAutoScrollState: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False is ignored, so a false emission never turns auto-scroll off.
        if (value) setShouldAutoScroll(shouldAutoScrollState, true)
    }
}

internal fun setShouldAutoScroll(shouldAutoScrollState: MutableState<Boolean>, value: Boolean) {
    shouldAutoScrollState.value = value
}

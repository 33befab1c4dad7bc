/*
 * Watches interactions and turns auto-scroll off when a drag starts; AutoScrollFlagCollector only
 * ever sets the flag, so the two writers share one MutableState.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class DragInteractionCollector(
    private val shouldAutoScrollState: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) {
            setShouldAutoScroll(shouldAutoScrollState, false)
        }
    }
}

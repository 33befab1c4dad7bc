/*
 * Binds a message so a picked date reaches the start-date callback paired with that message's id
 * rather than the whole message.
 */
package com.lorvoro.nook_client.chatbot.message

import com.lorvoro.nook_client.chatbot.model.ChatMessage
import java.time.LocalDate

internal class TimelineStartDateChangeHandler(
    private val onTimelineSeriesStartDateChanged: (String, LocalDate) -> Unit,
    private val message: ChatMessage
) : (LocalDate) -> Unit {
    override fun invoke(picked: LocalDate) {
        onTimelineSeriesStartDateChanged(message.id, picked)
    }
}

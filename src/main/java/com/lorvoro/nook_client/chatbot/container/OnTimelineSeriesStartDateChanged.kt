/*
 * Holds a ChatViewModel and acts as a (String, LocalDate) -> Unit function value.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.vm.ChatViewModel
import java.time.LocalDate

// Lambda prop using a (named) function reference
internal class OnTimelineSeriesStartDateChanged(private val viewModel: ChatViewModel) :
    (String, LocalDate) -> Unit {
    /**
     * The id and date pass through unchanged and unvalidated.
     */
    override fun invoke(id: String, date: LocalDate) =
        viewModel.onTimelineSeriesStartDateChanged(id, date)
}

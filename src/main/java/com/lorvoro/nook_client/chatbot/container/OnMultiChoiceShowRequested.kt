/*
 * Holds a ChatViewModel and acts as a (List<QuestionnaireItem>) -> Unit function value.
 */
package com.lorvoro.nook_client.chatbot.container

import com.lorvoro.nook_client.chatbot.message.QuestionnaireItem
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel

// Lambda prop using a (named) function reference
internal class OnMultiChoiceShowRequested(private val viewModel: ChatViewModel) :
    (List<QuestionnaireItem>) -> Unit {
    /**
     * The list is handed over as received, whether empty or not.
     */
    override fun invoke(items: List<QuestionnaireItem>) =
        viewModel.onMultiChoiceShowRequested(items)
}

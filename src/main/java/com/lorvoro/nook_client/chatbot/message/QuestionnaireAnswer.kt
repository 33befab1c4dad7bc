/*
 * Holds one questionnaire reply and formats it as question and answer message text.
 */
package com.lorvoro.nook_client.chatbot.message

data class QuestionnaireAnswer(
    val questionTitle: String,
    val selectedOptions: List<String>,
    val freeInputText: String? = null
) {
    // Selected options plus any non-blank free input, joined with "+"
    fun getAnswerText(): String {
        val answers = mutableListOf<String>()
        answers.addAll(selectedOptions)
        freeInputText?.takeIf { it.isNotBlank() }?.let { answers.add(it) }
        // For example, options A and B with free text x give A+B+x, and no options with blank
        // input give an empty string.
        return answers.joinToString("+")
    }

    fun toMessageText(): String {
        return "Q: $questionTitle  \nA: ${getAnswerText()}"
    }
}

package com.lorvoro.nook_client.chatbot.message

/**
 * Characters that close a sentence for selection snapping. A line break also ends one.
 */
private val SENTENCE_TERMINATORS = charArrayOf('。', '！', '？', '；', '.', '!', '?', ';', '\n')

/**
 * Start of the sentence holding [index]: the position just after the previous terminator, or 0
 * when there is none before it.
 */
internal fun sentenceBoundaryStart(text: CharSequence, index: Int): Int {
    var i = index.coerceIn(0, text.length) - 1
    while (i >= 0) {
        if (text[i] in SENTENCE_TERMINATORS) return i + 1
        i--
    }
    return 0
}

/**
 * Exclusive end of the sentence holding [index]: just past the next terminator at or after it,
 * or the text length when none follows.
 */
internal fun sentenceBoundaryEnd(text: CharSequence, index: Int): Int {
    var i = index.coerceAtLeast(0)
    while (i < text.length) {
        if (text[i] in SENTENCE_TERMINATORS) return i + 1
        i++
    }
    return text.length
}

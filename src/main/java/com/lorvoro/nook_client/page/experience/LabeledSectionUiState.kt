package com.lorvoro.nook_client.page.experience

/**
 * A titled text section of the experience detail page, e.g. "外部压力" with its text.
 */
data class LabeledSectionUiState(
    val title: String,
    val content: String
)

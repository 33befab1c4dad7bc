/*
 * Combines loading and error flags with the optional detail content.
 */
package com.lorvoro.nook_client.page.experience

data class ExperienceDetailScreenState(
    val isLoading: Boolean = false,
    val loadError: Boolean = false,
    val content: ExperienceDetailUiState? = null
)

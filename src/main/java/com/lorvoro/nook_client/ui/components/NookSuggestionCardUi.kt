/*
 * Holds the display fields of one suggestion card; subtitle defaults to "ADVICE".
 */
package com.lorvoro.nook_client.ui.components

data class NookSuggestionCardUi(
    val id: String,
    val icon: String,
    val title: String,
    val subtitle: String = "ADVICE",
)

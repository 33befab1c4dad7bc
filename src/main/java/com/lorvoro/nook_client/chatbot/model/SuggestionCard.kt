/*
 * A suggestion card; each instance gets a new random UUID id unless one is passed.
 */
package com.lorvoro.nook_client.chatbot.model

import java.util.UUID

data class SuggestionCard(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val subtitle: String = "ADVICE",
    val icon: String? = null
)

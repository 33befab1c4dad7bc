/*
 * Pairs a tag's display label with its RoundTagAction.
 */
package com.lorvoro.nook_client.chatbot.model

data class RoundTagItem(val label: String, val action: RoundTagAction)

/*
 * Lists three sections of the chat page: Intro, Business and Messages.
 */
package com.lorvoro.nook_client.chatbot.model

enum class ChatPageSection { Intro, Business, Messages }

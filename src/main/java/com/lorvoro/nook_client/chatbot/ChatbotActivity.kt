package com.lorvoro.nook_client.chatbot

/**
 * This caps how many images can be selected at once.
 */
private const val MAX_IMAGE_SELECTION = 15

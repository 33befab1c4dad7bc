package com.lorvoro.nook_client.chatbot.model

/**
 * All flags default to false, so nothing shows until set.
 */
data class ChatPageDisplayState(
    val showIntro: Boolean = false,
    val showSuggestion: Boolean = false,
    val showGuideAction: Boolean = false,
    val showBusiness: Boolean = false,
    val triggerGuide: Boolean = false,
    val isTransitionOverlayVisible: Boolean = false
)

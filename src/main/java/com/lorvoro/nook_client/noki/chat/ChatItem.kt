package com.lorvoro.nook_client.noki.chat

// Sealed class — элемент может быть сообщением пользователя или ответом Noki
sealed class ChatItem {
    data class User(val text: String) : ChatItem()
    /**
     * isStreaming defaults to false, so a completed reply can omit it.
     */
    data class Ai(val text: String, val isStreaming: Boolean = false) : ChatItem()
}

package com.lorvoro.nook_client.chatbot.service

/**
 * 收藏请求体，title 可为空。
 */
data class ChatFavoriteRequest(
    val content: String,
    val title: String? = null
)

package com.lorvoro.nook_client.chatbot.model

/**
 * 气泡標籤點擊後的動作。
 */
enum class RoundTagAction { AcceptTask, ReplanTask }

package com.lorvoro.nook_client.chatbot.model

/**
 * 消息角色
 */
enum class MessageRole {
    /** 用户 */
    User,
    /** AI 助手 */
    Assistant,
    /** 系统提示 */
    System
}

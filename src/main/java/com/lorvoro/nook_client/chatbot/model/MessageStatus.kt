package com.lorvoro.nook_client.chatbot.model

/**
 * 消息发送状态
 */
enum class MessageStatus {
    /** 发送中 */
    Sending,
    /** 已发送 */
    Sent,
    /** 发送失败 */
    Failed
}

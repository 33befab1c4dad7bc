package com.lorvoro.nook_client.chatbot.model

/**
 * 历史消息查看状态
 */
enum class HistoryViewState {
    /** 隐藏 */
    Hidden,

    /** 显示查看历史的提示 */
    Prompt,

    /** 历史消息已展示 */
    Visible
}

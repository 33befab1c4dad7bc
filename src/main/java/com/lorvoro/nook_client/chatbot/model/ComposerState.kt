package com.lorvoro.nook_client.chatbot.model

/**
 * 输入框状态
 */
enum class ComposerState {
    /** 初始空闲态 */
    Idle,

    /** 编辑中 */
    Editing,

    /** 发送中 */
    Sending,

    /** AI 回复生成中 */
    Generating
}

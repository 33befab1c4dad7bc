package com.lorvoro.nook_client.deeplink

/**
 * 深链动作白名单。
 *
 * 新增保留字段时同步更新 DeepLinkParser.RESERVED_PAYLOAD_KEYS。
 */
object DeepLinkAction {

    /** 打开主页某个底部 Tab */
    const val OPEN_MAIN_TAB = "open_main_tab"

    /** 打开任务详情 */
    const val OPEN_TASK_DETAIL = "open_task_detail"

    /** 打开评测方式选择页 */
    const val OPEN_EVALUATION_OPTIONS = "open_evaluation_options"

    /** 打开 AI 对话 */
    const val OPEN_CHATBOT = "open_chatbot"

    /** 未显式传递 requireLogin 时的默认登录要求 */
    fun defaultRequireLogin(action: String): Boolean = action != OPEN_MAIN_TAB
}

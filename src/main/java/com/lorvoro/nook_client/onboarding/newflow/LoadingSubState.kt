package com.lorvoro.nook_client.onboarding.newflow

/**
 * 在 Loading 模块内部的子阶段
 */
sealed class LoadingSubState {
    /** 初始 */
    data object Idle : LoadingSubState()

    /** 对话框里：文字逐字出现中 */
    data object TypingInProgress : LoadingSubState()

    /** 等待授权 */
    data object WaitingAuth : LoadingSubState()

    /** 倒计时，secondsLeft 为剩余秒数 */
    data class Countdown(val secondsLeft: Int) : LoadingSubState()

    /** 让上层跳 Chatbot */
    data object NavigateToChatbot : LoadingSubState()
}

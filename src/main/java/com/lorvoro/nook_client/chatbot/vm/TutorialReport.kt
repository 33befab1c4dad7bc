/*
 * Forwards the tutorial-completed report to TutorialStatusManager without any check of its own.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.lorvoro.nook_client.chatbot.service.TutorialStatusManager

/**
 * 上报“用户已完成引导”。
 */
suspend fun ChatViewModel.reportTutorialCompletedIfNeeded() {
    TutorialStatusManager.reportCompleted()
}

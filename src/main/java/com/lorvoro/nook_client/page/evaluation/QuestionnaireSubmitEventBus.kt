/*
 * Broadcasts questionnaire submissions to in-process collectors through a shared flow with no
 * replay, so only active collectors receive an event.
 */
package com.lorvoro.nook_client.page.evaluation

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 简单的进程内问卷提交事件总线。
 */
object QuestionnaireSubmitEventBus {
    private val _events = MutableSharedFlow<QuestionnaireSubmitEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<QuestionnaireSubmitEvent> = _events.asSharedFlow()

    fun emit(questionnaireId: Long) {
        // tryEmit never suspends, and its result is ignored, so an event that does not fit the
        // four-slot buffer is not delivered.
        _events.tryEmit(QuestionnaireSubmitEvent(questionnaireId))
    }
}

package com.lorvoro.nook_client.share

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 分享结果广播总线。
 *
 * 收到平台结果时 emit 事件，订阅方通过 [events] 消费。
 *
 * 使用 SharedFlow，不 replay 历史事件。
 */
object ShareResultEventBus {
	/**
	 * With no subscriber, events are lost; four extra slots absorb slow collectors.
	 */
	private val _events = MutableSharedFlow<ShareResultEvent>(extraBufferCapacity = 4)
	/** 分享宿主订阅此流消费平台回调结果 */
	val events: SharedFlow<ShareResultEvent> = _events.asSharedFlow()

	internal fun emit(event: ShareResultEvent) {
		// The tryEmit result is ignored, so a full buffer drops the event without suspending.
		_events.tryEmit(event)
	}
}

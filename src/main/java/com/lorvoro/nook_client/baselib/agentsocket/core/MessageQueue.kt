/*
 * Bounded FIFO buffer of outgoing text messages: enqueue drops the oldest entry when full, and
 * flush hands back everything in arrival order while emptying the queue in one locked step.
 */
package com.lorvoro.nook_client.baselib.agentsocket.core

import com.lorvoro.nook_client.baselib.agentsocket.support.Logger

import java.util.LinkedList

/**
 * 消息队列 — 断连期间缓存待发送消息，重连后按序发出。
 *
 * 线程安全：所有操作通过 synchronized 保护。
 * 超过 maxSize 时丢弃最旧消息（移除队列头部）。
 */
class MessageQueue(
    private val maxSize: Int = DEFAULT_MAX_SIZE
) {
    companion object {
        private const val TAG = "MsgQueue"
        private const val DEFAULT_MAX_SIZE = 100
    }

    private val queue = LinkedList<String>()

    /** 入队。返回是否成功（队列满时移除最旧消息后入队，始终返回 true） */
    @Synchronized
    fun enqueue(message: String): Boolean {
        // With maxSize 100 and 100 queued, the 101st enqueue polls the head first, so size stays
        // 100; a maxSize of 0 or less still keeps exactly one message.
        if (queue.size >= maxSize) {
            queue.poll()
            Logger.w(TAG, "Queue FULL ($maxSize), dropped oldest message")
        }
        queue.offer(message)
        Logger.d(TAG, "Enqueued message (queue: ${queue.size}/$maxSize)")
        return true
    }

    /** 取出并清空所有队列消息（按入队顺序返回） */
    @Synchronized
    fun flush(): List<String> {
        val size = queue.size
        // Copying before clear leaves the returned list intact after the queue is emptied.
        val result = queue.toList()
        queue.clear()
        if (size > 0) {
            Logger.i(TAG, "Flushing $size queued messages")
        }
        return result
    }

    @Synchronized
    fun clear() {
        val size = queue.size
        queue.clear()
        if (size > 0) {
            Logger.d(TAG, "Cleared $size queued messages")
        }
    }

    @Synchronized
    fun size(): Int = queue.size

    @Synchronized
    fun isEmpty(): Boolean = queue.isEmpty()
}

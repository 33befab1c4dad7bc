/*
 * Holds a volatile flag that markAlive and markDead set and isAlive reads.
 */
package com.lorvoro.nook_client.deeplink

/**
 * MainActivity 存活状态追踪器
 * - 仅存于内存 · 进程被杀后清零
 */
object MainActivityLiveTracker {

    @Volatile private var alive: Boolean = false

    fun markAlive() { alive = true }

    fun markDead() { alive = false }

    fun isAlive(): Boolean = alive
}

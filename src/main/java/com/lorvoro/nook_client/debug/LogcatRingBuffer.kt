/*
 * Keeps the most recent 10000 logcat lines of this process in memory. start launches one daemon
 * thread that runs logcat, appends each line under lock and, when the stream ends or fails, waits
 * and restarts it with a growing delay. snapshot copies the buffer under the same lock, and clear
 * empties it and also clears logcat's main buffer.
 */
package com.lorvoro.nook_client.debug

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object LogcatRingBuffer {
    private const val CAPACITY = 10000
    private val started = AtomicBoolean(false)
    private val lock = Any()
    private val buffer = ArrayDeque<String>(CAPACITY)
    @Volatile
    private var process: Process? = null

    fun start() {
        // Only the first call starts the reader; later calls return at once.
        if (!started.compareAndSet(false, true)) return
        // 仅读本进程的 logcat（--pid=本进程）；读取失败时按指数退避重试，最长 30 秒
        thread(name = "logcat-ring-reader", isDaemon = true) {
            var retryDelay = 1000L
            while (true) {
                try {
                    val pid = android.os.Process.myPid()
                    val p = Runtime.getRuntime().exec(arrayOf("logcat", "-v", "threadtime", "--pid=$pid"))
                    process = p
                    BufferedReader(InputStreamReader(p.inputStream)).use { reader ->
                        while (true) {
                            val line = reader.readLine() ?: break
                            appendLine(line)
                        }
                    }
                    p.destroy()
                    retryDelay = 1000L
                } catch (e: Exception) {
                    Log.w("LogcatRingBuffer", "logcat reader crashed, will retry in ${retryDelay}ms", e)
                }
                // The delay goes 1s, 2s, 4s and so on up to 30s, drops back to 1s after a normal
                // end of stream, and an interrupt ends the loop.
                try { Thread.sleep(retryDelay); retryDelay = minOf(retryDelay * 2, 30_000L) }
                catch (_: InterruptedException) { break }
            }
        }
    }

    fun snapshot(): List<String> = synchronized(lock) { buffer.toList() }

    fun clear() {
        synchronized(lock) { buffer.clear() }
        try {
            Runtime.getRuntime().exec(arrayOf("logcat", "-b", "main", "-c")).waitFor()
        } catch (_: Exception) {
        }
    }

    private fun appendLine(line: String) {
        synchronized(lock) {
            if (buffer.size >= CAPACITY) buffer.removeFirst()
            buffer.addLast(line)
        }
    }
}

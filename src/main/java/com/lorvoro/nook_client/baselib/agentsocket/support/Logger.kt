package com.lorvoro.nook_client.baselib.agentsocket.support

import com.lorvoro.nook_client.baselib.utils.LogUtil

/**
 * The socket layer's log: debug and info lines only while [enabled] (the client's debug flag);
 * warnings and errors always. Lines go to [LogUtil], so they reach the log file too.
 */
object Logger {
    @Volatile
    var enabled: Boolean = false

    fun d(tag: String, msg: String) {
        if (enabled) LogUtil.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        if (enabled) LogUtil.i(tag, msg)
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        if (t == null) LogUtil.w(tag, msg) else LogUtil.w(tag, msg, t)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        if (t == null) LogUtil.e(tag, msg) else LogUtil.e(tag, msg, t)
    }
}

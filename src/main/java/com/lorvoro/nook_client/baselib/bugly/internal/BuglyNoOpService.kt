/*
 * Implements BuglyServiceType with empty bodies, so every reporting, logging, user-data and setter
 * call is dropped and no crash-reporting SDK is touched. It holds no state, so calls need no
 * particular order and start may run any number of times.
 */
package com.lorvoro.nook_client.baselib.bugly.internal

import android.content.Context
import com.lorvoro.nook_client.baselib.bugly.BuglyLogLevel
import com.lorvoro.nook_client.baselib.bugly.BuglyServiceType
import com.lorvoro.nook_client.baselib.bugly.BuglyStartupConfig

/**
 * 行为说明：[BuglyServiceType] 的 no-op 实现——所有方法空操作。
 * 输入：无
 * 输出：所有上报 / 日志方法都是空操作；isStarted 恒为 true，allUserData 恒为空。
 */
internal class BuglyNoOpService : BuglyServiceType {

    /**
     * Reports true even though start does nothing. allUserData stays empty because putUserData
     * stores nothing.
     */
    override val isStarted: Boolean = true

    override val allUserData: Map<String, String> = emptyMap()

    override fun start(context: Context, config: BuglyStartupConfig) {}

    override fun setUserId(userId: String?) {}

    override fun setUserTag(tag: Int) {}

    override fun putUserData(key: String, value: String) {}

    override fun removeUserData(key: String) {}

    override fun report(throwable: Throwable, extras: Map<String, String>?) {}

    override fun uploadException(
        type: String,
        message: String,
        detail: String,
        extras: Map<String, String>?
    ) {}

    override fun log(
        message: String,
        tag: String?,
        level: BuglyLogLevel
    ) {}

    override fun setAppChannel(channel: String) {}

    override fun setAppVersion(version: String) {}

    override fun setDeviceId(deviceId: String) {}

    override fun testCrash() {}
}

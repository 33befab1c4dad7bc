/*
 * Declares the crash-reporting operations shared by the public facade and its delegates. The
 * facade's overrides inherit the default arguments declared here.
 */
package com.lorvoro.nook_client.baselib.bugly

import android.content.Context

interface BuglyServiceType {
    val isStarted: Boolean

    fun start(context: Context, config: BuglyStartupConfig)

    fun setUserId(userId: String?)

    fun setUserTag(tag: Int)

    fun putUserData(key: String, value: String)

    fun removeUserData(key: String)

    val allUserData: Map<String, String>

    /**
     * Passing no extras sends null to the implementation.
     */
    fun report(throwable: Throwable, extras: Map<String, String>? = null)

    fun uploadException(type: String, message: String, detail: String, extras: Map<String, String>? = null)

    /**
     * Omitted arguments give a null tag and level INFO.
     */
    fun log(message: String, tag: String? = null, level: BuglyLogLevel = BuglyLogLevel.INFO)

    fun setAppChannel(channel: String)

    fun setAppVersion(version: String)

    fun setDeviceId(deviceId: String)

    fun testCrash()
}

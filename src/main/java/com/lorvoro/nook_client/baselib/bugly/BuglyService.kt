/*
 * Holds a single process-wide entry point that forwards every BuglyServiceType call to a swappable
 * delegate. The delegate starts as a BuglyNoOpService, and start() replaces it with a
 * BuglyServiceImpl before passing the context and config on. Calls made before start reach
 * whichever delegate is current. Writes to the delegate happen under the object's lock, while
 * forwarding reads skip the lock and depend on the volatile field.
 */
package com.lorvoro.nook_client.baselib.bugly

import android.content.Context
import com.lorvoro.nook_client.baselib.bugly.internal.BuglyNoOpService
import com.lorvoro.nook_client.baselib.bugly.internal.BuglyServiceImpl

object BuglyService : BuglyServiceType {
    /**
     * Volatile so that the unlocked forwarding methods see a delegate assigned by start or
     * installImplForTest on another thread.
     */
    @Volatile
    private var delegate: BuglyServiceType = BuglyNoOpService()

    /**
     * A second start keeps the existing BuglyServiceImpl and calls start on it again rather than
     * creating a new one.
     */
    @Synchronized
    override fun start(context: Context, config: BuglyStartupConfig) {
        // Swap the no-op delegate for the real implementation on first start
        if (delegate !is BuglyServiceImpl) {
            delegate = BuglyServiceImpl()
        }
        delegate.start(context, config)
    }

    /**
     * A later start() replaces any delegate that is not a BuglyServiceImpl, including one
     * installed here.
     */
    @Synchronized
    fun installImplForTest(impl: BuglyServiceType) {
        delegate = impl
    }

    override val isStarted: Boolean
        get() = delegate.isStarted

    /**
     * Each forwarding method reads the delegate once per call.
     */
    override fun setUserId(userId: String?) = delegate.setUserId(userId)

    override fun setUserTag(tag: Int) = delegate.setUserTag(tag)

    override fun putUserData(key: String, value: String) = delegate.putUserData(key, value)

    override fun removeUserData(key: String) = delegate.removeUserData(key)

    override val allUserData: Map<String, String> get() = delegate.allUserData

    override fun report(throwable: Throwable, extras: Map<String, String>?) = delegate.report(throwable, extras)

    override fun uploadException(
        type: String,
        message: String,
        detail: String,
        extras: Map<String, String>?
    ) = delegate.uploadException(type, message, detail, extras)

    override fun log(message: String, tag: String?, level: BuglyLogLevel) = delegate.log(message, tag, level)

    override fun setAppChannel(channel: String) = delegate.setAppChannel(channel)

    override fun setAppVersion(version: String) = delegate.setAppVersion(version)

    override fun setDeviceId(deviceId: String) = delegate.setDeviceId(deviceId)

    override fun testCrash() = delegate.testCrash()
}

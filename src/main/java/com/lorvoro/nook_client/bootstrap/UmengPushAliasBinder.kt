/*
 * Keeps the Umeng push alias tied to the logged-in user's nookNumber, always under the fixed alias
 * type. requestSync sets the alias and requestClear deletes it, both reading the current number
 * from the session after a login check. requestDeleteAlias skips the login check and works on
 * whatever number the caller passes. Results from Umeng are only logged, and exceptions thrown
 * while making the call are caught and logged.
 */
package com.lorvoro.nook_client.bootstrap

import android.content.Context
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushAliasCallback

private const val TAG = "UmengPush"

/**
 * 根据 [UserSessionManager] 是否登录及是否存在 nookNumber，维护友盟 alias（type 固定为 [UmengPushAlias.ALIAS_TYPE]）。
 *
 * 规则：
 * - 已登录且 `nookNumber` 去首尾空白后长度 `> 0`：[requestSync] 调用 setAlias，[requestClear] 调用 deleteAlias。
 * - 其余情况不做处理。
 */
object UmengPushAliasBinder {

    /**
     * 已登录且 `nookNumber` 去首尾空白后长度 `> 0` 时调用 [PushAgent.setAlias]。
     */
    fun requestSync(context: Context) {
        // The application context is used so the push agent and the session lookup do not depend
        // on the caller's lifetime.
        val app = context.applicationContext
        if (!UserSessionManager.isLoggedIn(app)) {
            return
        }
        // The number is trimmed, so " 123 " becomes alias "123".
        val alias = resolveAlias(app)
        if (alias != null) {
            runCatching {
                // Success or failure is reported through the callback and only logged; nothing
                // retries.
                PushAgent.getInstance(app).setAlias(alias, UmengPushAlias.ALIAS_TYPE) { isSuccess, message ->
                    if (isSuccess) {
                        LogUtil.i(TAG, "setAlias ok type=${UmengPushAlias.ALIAS_TYPE} alias=$alias")
                    } else {
                        LogUtil.w(TAG, "setAlias fail type=${UmengPushAlias.ALIAS_TYPE} msg=$message")
                    }
                }
            }.onFailure { e ->
                LogUtil.e(TAG, "setAlias exception", e)
            }
        }
    }

    /** 已登录且有 nookNumber 时 DeleteAlias。 */
    fun requestClear(context: Context) {
        val app = context.applicationContext
        if (!UserSessionManager.isLoggedIn(app)) {
            return
        }
        // The number is trimmed the same way as in requestSync, so the deletion targets the alias
        // that was set.
        val raw = UserSessionManager.getNookNumber(app)?.trim().orEmpty()
        if (raw.isNotEmpty()) {
            requestDeleteAlias(app, raw)
        }
    }

    /** 仅当有值时调用 DeleteAlias。 */
    fun requestDeleteAlias(context: Context, nookNumber: String?) {
        // A null, empty or whitespace-only number returns without calling Umeng.
        val value = nookNumber?.trim().orEmpty()
        if (value.isEmpty()) {
            return
        }
        val app = context.applicationContext
        runCatching {
            // The same alias type as setAlias is used; otherwise the delete would not match the
            // bound alias.
            PushAgent.getInstance(app).deleteAlias(value, UmengPushAlias.ALIAS_TYPE, object : UPushAliasCallback {
                override fun onMessage(success: Boolean, message: String?) {
                    if (success) {
                        LogUtil.i(TAG, "deleteAlias ok alias=$value")
                    } else {
                        LogUtil.w(TAG, "deleteAlias fail alias=$value msg=$message")
                    }
                }
            })
        }.onFailure { e ->
            LogUtil.e(TAG, "deleteAlias exception alias=$value", e)
        }
    }

    /**
     * Returns the trimmed number, or null when it is missing or blank.
     */
    private fun resolveAlias(app: Context): String? {
        val raw = UserSessionManager.getNookNumber(app)?.trim().orEmpty()
        if (raw.isEmpty()) {
            return null
        }
        return raw
    }
}

/*
 * Stores AI consent for each account as a boolean in a private SharedPreferences file. It also
 * keeps an in-memory record of which accounts have already been shown the dialog in this process.
 * Every public method derives the scope from UserSessionManager's user id at call time, so results
 * follow logins and logouts. resetStatus clears both the stored consent and the in-memory record.
 */
package com.lorvoro.nook_client.ai

import android.content.Context
import android.content.SharedPreferences

import com.lorvoro.nook_client.login.session.UserSessionManager

/**
 * AI 授权管理器
 * 用于管理 AI 授权状态
 */
object AIAuthorizationManager {
    private const val PREFS_NAME = "ai_authorization_prefs"
    private const val KEY_AGREED_PREFIX = "AI_AUTHORIZATION_AGREED"
    /**
     * Same string as the prefix but without a scope suffix. It is never read here; resetStatus
     * only deletes it.
     */
    private const val KEY_AGREED_LEGACY = "AI_AUTHORIZATION_AGREED"
    private const val GUEST_SCOPE = "GUEST"
    /**
     * Lives only in memory and is lost when the process ends. Every access synchronizes on the set
     * itself.
     */
    private val dialogShownScopesThisProcess = mutableSetOf<String>()
    
    /**
     * 检查当前进程中是否已经弹出过AI授权弹窗。
     */
    fun hasShownDialogThisProcess(context: Context): Boolean {
        synchronized(dialogShownScopesThisProcess) {
            return dialogShownScopesThisProcess.contains(currentScope(context))
        }
    }

    /**
     * 记录当前进程已弹出AI授权弹窗。
     */
    fun markDialogShown(context: Context) {
        synchronized(dialogShownScopesThisProcess) {
            dialogShownScopesThisProcess.add(currentScope(context))
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 检查用户是否已同意 AI 授权
     */
    fun hasAgreed(context: Context): Boolean {
        return prefs(context).getBoolean(agreedKey(context), false)
    }
    
    /**
     * 设置用户已同意 AI 授权
     */
    fun setAgreed(context: Context) {
        prefs(context).edit().putBoolean(agreedKey(context), true).apply()
    }
    
    /**
     * 重置 AI 授权状态
     */
    fun resetStatus(context: Context) {
        // The scope is read once here for the in-memory removal, while agreedKey reads the session
        // again for the preference key.
        val scope = currentScope(context)
        prefs(context).edit()
            .remove(agreedKey(context))
            .remove(KEY_AGREED_LEGACY)
            .apply()
        synchronized(dialogShownScopesThisProcess) {
            dialogShownScopesThisProcess.remove(scope)
        }
    }

    private fun agreedKey(context: Context): String {
        return KEY_AGREED_PREFIX + "_" + currentScope(context)
    }

    private fun currentScope(context: Context): String {
        val userId = UserSessionManager.getUserId(context)
        // Any id of 0 or below maps to the single shared guest scope. For example, user 42 gets
        // the key "AI_AUTHORIZATION_AGREED_USER_42", while every guest shares
        // "AI_AUTHORIZATION_AGREED_GUEST".
        return if (userId > 0L) {
            "USER_$userId"
        } else {
            GUEST_SCOPE
        }
    }
}

/*
 * Chooses the backend API and WebSocket base addresses from an environment stored in MMKV: two
 * fixed presets plus a custom pair of addresses. It can also relaunch the app so that the new
 * choice takes effect.
 */
package com.lorvoro.nook_client.baselib.debug

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.tencent.mmkv.MMKV

/**
 * 环境管理器：管理环境，支持环境保存和 App 重启
 * 使用 MMKV 持久化存储用户选择的环境
 */
object EnvManager {

    /**
     * This separate MMKV instance keeps the debug settings apart from other stored data.
     */
    private const val MMKV_ID = "debug_env"
    private const val KEY_ENV = "env"
    private const val KEY_CUSTOM_API = "custom_api_url"
    private const val KEY_CUSTOM_WS = "custom_ws_url"

    // 预设环境地址
    const val API_URL_DEV = "http://dev.backend.example:9000/"
    const val API_URL_PROD = "https://prod.backend.example/"
    const val WS_URL_DEV = "ws://dev.backend.example:9000"
    const val WS_URL_PROD = "wss://prod.backend.example"

    /**
     * The lazy delegate opens the store on first use, after MMKV has been initialized.
     */
    private val mmkv by lazy { MMKV.mmkvWithID(MMKV_ID) }

    // ---- 环境定义 ----
    enum class Env(val label: String) {
        DEV("Dev"),
        PROD("Prod"),
        CUSTOM("Custom")
    }

    // ---- 当前环境 ----

    fun getCurrentEnv(): Env {
        // If nothing is stored, the default is DEV. A stored name that matches no constant makes
        // valueOf throw, and the result also falls back to DEV.
        return try {
            Env.valueOf(mmkv.decodeString(KEY_ENV, Env.DEV.name)!!)
        } catch (e: Exception) {
            Env.DEV
        }
    }

    /**
     * Stored by constant name, so renaming a constant makes an old choice fall back to DEV.
     */
    fun setCurrentEnv(value: Env) {
        mmkv.encode(KEY_ENV, value.name)
    }

    // ---- 自定义地址 ----

    fun getCustomApiUrl(): String =
        mmkv.decodeString(KEY_CUSTOM_API, API_URL_DEV) ?: API_URL_DEV

    fun setCustomApiUrl(value: String) {
        mmkv.encode(KEY_CUSTOM_API, value)
    }

    fun getCustomWsUrl(): String =
        mmkv.decodeString(KEY_CUSTOM_WS, WS_URL_DEV) ?: WS_URL_DEV

    fun setCustomWsUrl(value: String) {
        mmkv.encode(KEY_CUSTOM_WS, value)
    }

    // ---- 获取当前有效地址 ----

    /** 当前环境生效的 API 基地址（自定义环境返回自定义地址） */
    fun getApiUrl(): String = when (getCurrentEnv()) {
        Env.DEV    -> API_URL_DEV
        Env.PROD   -> API_URL_PROD
        Env.CUSTOM -> getCustomApiUrl()
    }

    /** 当前环境生效的 WebSocket 地址 */
    fun getWsUrl(): String = when (getCurrentEnv()) {
        Env.DEV    -> WS_URL_DEV
        Env.PROD   -> WS_URL_PROD
        Env.CUSTOM -> getCustomWsUrl()
    }

    // ---- 重启 App ----

    /**
     * 重启 App：清除任务栈，从启动页重新启动
     */
    @SuppressLint("QueryPermissionsNeeded")
    fun restartApp(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // CLEAR_TASK together with NEW_TASK drops the existing task and starts the launcher
        // activity fresh. NEW_TASK also allows a non-Activity context.
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        // Ends the current process right after the launch request, so no in-memory state built
        // from the old addresses survives.
        Runtime.getRuntime().exit(0)
    }
}

/*
 * Keeps a tutorial-completed flag in an MMKV store and reconciles it with the backend through
 * TutorialApi. syncFromServer overwrites the cached flag with the server's answer. reportCompleted
 * sets the flag locally first and then notifies the server, so isCompletedCached reflects it even
 * when a network call fails.
 */
package com.lorvoro.nook_client.chatbot.service

import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.tencent.mmkv.MMKV

/**
 * 教程状态管理器
 * 职责：
 * 1. 本地 MMKV 缓存教程完成状态
 * 2. 与后端同步：拉取状态、完成后上报
 * 3. 纯静态对象
 */
object TutorialStatusManager {

    private const val TAG = "TutorialStatusManager"
    private const val MMKV_ID = "nook_tutorial"
    private const val KEY_COMPLETED = "nook_tutorial_completed"

    private val api: TutorialApi by lazy {
        HttpRequest.create(TutorialApi::class.java)
    }

    private val mmkv: MMKV by lazy {
        // Multi-process mode lets the app's other processes read and write the same flag.
        MMKV.mmkvWithID(MMKV_ID, MMKV.MULTI_PROCESS_MODE)
    }

    /**
     * 从 MMKV 读取本地缓存状态
     */
    fun isCompletedCached(): Boolean {
        return mmkv.decodeBool(KEY_COMPLETED, false)
    }

    /**
     * 从服务端同步教程状态
     * 成功后更新本地 MMKV 缓存
     */
    suspend fun syncFromServer(): Boolean? {
        return try {
            val response = api.isTutorialCompleted()
            // A null data field is treated as a bad response. The cache is left untouched, and
            // null tells callers the status is unknown, as distinct from false.
            if (response.isSuccess && response.data != null) {
                val completed = response.data == true
                mmkv.encode(KEY_COMPLETED, completed)
                LogUtil.i(TAG, "syncFromServer: completed=$completed")
                completed
            } else {
                LogUtil.w(TAG, "syncFromServer: bad response code=${response.code}, msg=${response.message}")
                // 响应异常时返回 null
                null
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "syncFromServer: failed", e)
            // 请求异常时返回 null
            null
        }
    }

    /**
     * 教程完成时上报：本地标记 + 通知服务端
     */
    suspend fun reportCompleted() {
        if (isCompletedCached()) {
            LogUtil.d(TAG, "reportCompleted: already completed, skip")
            return
        }
        // The flag is written before the network call, so a failed or rejected report still leaves
        // it true. Later calls then return early without re-reporting, and nothing here retries
        // the server.
        mmkv.encode(KEY_COMPLETED, true)
        try {
            val response = api.completeTutorial()
            if (response.isSuccess) {
                LogUtil.i(TAG, "reportCompleted: server notified")
            } else {
                LogUtil.w(TAG, "reportCompleted: bad response code=${response.code}, msg=${response.message}")
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "reportCompleted: failed", e)
        }
    }
}

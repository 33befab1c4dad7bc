/*
 * Sends behavior events to the Umeng analytics SDK as a BehaviorVendorIntegration.
 * onTrackDispatched first checks isVendorReady, then cleans the event name and properties before
 * calling MobclickAgent.onEventObject. Events that arrive before UMConfigure reports itself
 * initialized are dropped, not queued. Each SDK call sits in a Throwable catch, so an SDK failure
 * is logged or read as false instead of reaching the caller.
 */
package com.lorvoro.nook_client.tracking

import android.app.Application
import com.lorvoro.nook_client.baselib.tracking.BehaviorVendorIntegration
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

/**
 * 友盟行为事件第三方通道实现。
 *
 * - **行为事件名**：经 `trim` 并限制在 [MAX_EVENT_ID_LEN]；
 * - **属性 Map**：key `trim` + 长度 [MAX_PARAM_KEY_LEN]；空 key 与空值跳过；
 *   String / Number / Boolean 优先原类型，其他降级为 `toString()`。
 */
class UmengBehaviorVendor(
    private val application: Application,
) : BehaviorVendorIntegration {

    /**
     * 初始化是否完成。存在因依赖初始化的时序导致异常。
     */
    override fun isVendorReady(): Boolean =
        try {
            UMConfigure.getInitStatus()
        } catch (ignored: Throwable) {
            // Any failure while reading the status counts as not ready, so onTrackDispatched skips
            // the event.
            false
        }

    /**
     * 调试日志开关。存在因依赖初始化的时序导致异常。
     */
    override fun setVendorDebugModeEnabled(enabled: Boolean) {
        try {
            UMConfigure.setLogEnabled(enabled)
        } catch (throwable: Throwable) {
            LogUtil.e(TAG, "UMConfigure.setLogEnabled failed enabled=$enabled", throwable)
        }
    }

    /**
     * 与主打点同一套事件名与属性 Map，上报至 U-App。
     * 过长会截断事件名与 key，丢弃空 key。
     */
    override fun onTrackDispatched(eventName: String, properties: Map<String, Any?>) {
        if (!isVendorReady()) {
            return
        }
        // For example, "  " becomes "nook_behavior", and a 200-character name keeps only its first
        // 128 characters.
        val cleanEvent = sanitizeEventId(eventName)
        val params = toUmengParamMap(properties)
        try {
            MobclickAgent.onEventObject(application.applicationContext, cleanEvent, params)
        } catch (throwable: Throwable) {
            LogUtil.e(TAG, "MobclickAgent.onEventObject failed event=$cleanEvent", throwable)
        }
    }

    /**
     * 去除首尾空白，空白时使用默认事件名，并截断到 [MAX_EVENT_ID_LEN]。
     */
    private fun sanitizeEventId(raw: String): String =
        raw.trim().ifBlank { "nook_behavior" }.take(MAX_EVENT_ID_LEN)

    /**
     * 将 [properties] 转为 U-App 可接受的字典。
     * - 只接受基础类型的值，其他类型降级为 toString
     */
    private fun toUmengParamMap(properties: Map<String, Any?>): Map<String, Any> {
        val result = linkedMapOf<String, Any>()
        for ((key, value) in properties) {
            // Keys are trimmed before they are truncated, so leading spaces do not use up the 64
            // characters. Two keys that end up equal after trim and take collide, and the later
            // non-null entry wins.
            val k = key.trim().take(MAX_PARAM_KEY_LEN)
            if (k.isEmpty()) {
                continue
            }
            // Null values are left out. A Double is kept as a Number, while a List or an enum is
            // sent as its toString() text.
            when (value) {
                null -> Unit
                is String -> result[k] = value
                is Boolean -> result[k] = value
                is Number -> result[k] = value
                else -> result[k] = value.toString()
            }
        }
        return result
    }

    private companion object {
        /** 单事件 id 最大字符数。 */
        private const val MAX_EVENT_ID_LEN = 128

        /** 属性 `Map` 中单个参数 key 的最大字符数。 */
        private const val MAX_PARAM_KEY_LEN = 64

        private const val TAG = "UmengBehaviorVendor"
    }
}

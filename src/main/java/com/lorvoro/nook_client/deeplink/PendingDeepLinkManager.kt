/*
 * Keeps at most one pending deep link request, written to both an in-memory AtomicReference and an
 * MMKV key as JSON; put replaces any earlier one. peek answers from memory first, otherwise parses
 * the MMKV copy and refills memory, clearing an entry older than the TTL on the way. consume is
 * peek followed by clear.
 */
package com.lorvoro.nook_client.deeplink

import android.content.Context
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.tencent.mmkv.MMKV
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference

/**
 * Pending DeepLink 持久化
 *
 * 冷启接 URI 但未登录时缓存 · 登录成功后尝试消费。
 * 5 分钟后过期 · 避免长期堆积。
 *
 * 真理源：MMKV（跨进程恢复稳）+ 内存 AtomicReference（同一 process 快读）。
 */
object PendingDeepLinkManager {

    private const val TAG = "PendingDeepLinkMgr"
    private const val MMKV_ID = "deeplink_pending"
    private const val KEY_JSON = "pending_json"
    /**
     * isExpired uses a strict >, so a request received at t is still served at t+300,000 ms and
     * dropped at t+300,001.
     */
    private const val TTL_MILLIS = 300_000L

    private val memory = AtomicReference<DeepLinkRequest?>(null)

    /**
     * Looked up by id on every access rather than cached in a field.
     */
    private val mmkv: MMKV
        get() = MMKV.mmkvWithID(MMKV_ID, MMKV.SINGLE_PROCESS_MODE)

    /** 仅缓存 · 不派发 */
    fun put(context: Context, request: DeepLinkRequest) {
        memory.set(request)
        mmkv.encode(KEY_JSON, requestToJson(request))
        LogUtil.i(TAG, "[DeepLink] put action=${request.action} uri=${request.rawUri}")
    }

    /** 查看但不消费 */
    fun peek(context: Context): DeepLinkRequest? {
        memory.get()?.let {
            if (isExpired(it)) {
                clear(context)
                return null
            }
            return it
        }
        val json = mmkv.decodeString(KEY_JSON, null) ?: return null
        // Unparseable JSON or a missing action, which makes getString throw, yields null; only the
        // MMKV key is removed because memory is already empty on this path.
        val req = runCatching { jsonToRequest(json) }.getOrNull() ?: run {
            mmkv.removeValueForKey(KEY_JSON)
            return null
        }
        if (isExpired(req)) {
            clear(context)
            return null
        }
        memory.set(req)
        return req
    }

    /** 消费并清空 */
    fun consume(context: Context): DeepLinkRequest? {
        // Goes through peek, so an expired or unreadable entry is cleared and consume returns
        // null.
        val req = peek(context) ?: return null
        clear(context)
        LogUtil.i(TAG, "[DeepLink] consume action=${req.action} uri=${req.rawUri}")
        return req
    }

    fun clear(context: Context) {
        memory.set(null)
        mmkv.removeValueForKey(KEY_JSON)
    }

    private fun isExpired(req: DeepLinkRequest): Boolean =
        System.currentTimeMillis() - req.receivedAtMillis > TTL_MILLIS

    // ====== JSON ======

    private fun requestToJson(r: DeepLinkRequest): String {
        val json = JSONObject().apply {
            put("action", r.action)
            put("rawUri", r.rawUri)
            put("entry", r.entry)
            put("requireLogin", r.requireLogin)
            put("receivedAtMillis", r.receivedAtMillis)
            val paramsJson = JSONObject()
            for ((k, v) in r.params) paramsJson.put(k, v)
            put("params", paramsJson)
        }
        return json.toString()
    }

    private fun jsonToRequest(s: String): DeepLinkRequest {
        val json = JSONObject(s)
        val paramsJson = json.optJSONObject("params") ?: JSONObject()
        val params = mutableMapOf<String, String>()
        for (k in paramsJson.keys()) params[k] = paramsJson.optString(k).orEmpty()
        // requireLogin defaults to true and receivedAtMillis to 0 when missing; a 0 timestamp
        // makes isExpired true at once, so peek clears such an entry.
        return DeepLinkRequest(
            action = json.getString("action"),
            params = params,
            rawUri = json.optString("rawUri"),
            entry = json.optString("entry"),
            requireLogin = json.optBoolean("requireLogin", true),
            receivedAtMillis = json.optLong("receivedAtMillis", 0L)
        )
    }
}

/*
 * Turns an incoming URI into a DeepLinkRequest or null. parse routes on the lowercased scheme:
 * nookapp links go to parseAppScheme, and https links go to parseHttpsScheme only for host
 * HOST_WEB. Both prefer a non-blank payload query, which parsePayload decodes as JSON. Otherwise
 * both strip their prefix and share parsePathSegments. inferEntry supplies the source tag when
 * none is given, and any exception is logged and yields null.
 */
package com.lorvoro.nook_client.deeplink

import android.net.Uri
import com.lorvoro.nook_client.baselib.utils.LogUtil
import org.json.JSONObject

/**
 * 深链解析器。将 Intent.data 转为 [DeepLinkRequest]，失败返回 null。
 *
 * 支持的入参形态（{HOST_WEB} 为 [HOST_WEB]）：
 *
 * A. 方式一（payload）：
 *    `nookapp://open?payload={json}`
 *    `https://{HOST_WEB}/app/open?payload={json}`
 *
 * B. 方式二（path）：
 *    `nookapp://open/main?tab=1`
 *    `nookapp://open/task/details/{taskId}`
 *    `nookapp://open/evaluation/options/{id}`
 *    `nookapp://open/chatbot`
 *    `https://{HOST_WEB}/app/open/main?tab=1`
 *    `https://{HOST_WEB}/app/open/task/details/{taskId}`
 *
 * 注：parse 本身不走登录/路由逻辑，仅结构化。
 */
object DeepLinkParser {

    private const val TAG = "DeepLinkParser"

    private const val SCHEME_APP = "nookapp"
    private const val SCHEME_HTTPS = "https"
    private const val HOST_WEB = "links.example"

    /** payload 内部专用字段；parse 时剔除再灌入 params */
    private val RESERVED_PAYLOAD_KEYS = setOf("action", "entry", "requireLogin")

    fun parse(uri: Uri?, referrer: String? = null): DeepLinkRequest? {
        if (uri == null) return null
        LogUtil.d(TAG, "[DeepLink] parse uri=$uri referrer=$referrer")
        return try {
            when (uri.scheme?.lowercase()) {
                SCHEME_APP -> parseAppScheme(uri, referrer)
                SCHEME_HTTPS -> {
                    if (uri.host == HOST_WEB) parseHttpsScheme(uri, referrer) else null
                }
                else -> null
            }
        } catch (e: Exception) {
            // Also covers malformed payload JSON thrown from parsePayload; callers just get null.
            LogUtil.e(TAG, "[DeepLink] parse failed uri=$uri", e)
            null
        }
    }

    /**
     * nookapp://<host>/...
     * - payload=... → 方式一
     * - open/main?tab=1 → 方式二
     * - open/task/details/{id} → 方式二
     */
    private fun parseAppScheme(uri: Uri, referrer: String?): DeepLinkRequest? {
        uri.getQueryParameter("payload")?.takeIf { it.isNotBlank() }?.let {
            return parsePayload(it, uri, referrer)
        }
        if (uri.host != "open") {
            LogUtil.w(TAG, "[DeepLink] nookapp:// host != open (actual=${uri.host}) uri=$uri")
            return null
        }
        val segs = uri.pathSegments ?: emptyList()
        return parsePathSegments(segs, uri, referrer)
    }

    /**
     * https://{HOST_WEB}/app/open/...
     * 剥掉前缀 /app/open 后走与 nookapp://open 一致的分发。
     */
    private fun parseHttpsScheme(uri: Uri, referrer: String?): DeepLinkRequest? {
        uri.getQueryParameter("payload")?.takeIf { it.isNotBlank() }?.let {
            return parsePayload(it, uri, referrer)
        }
        val segs = uri.pathSegments ?: emptyList()
        // 期望 segs[0] == "app"、segs[1] == "open"
        if (segs.size >= 2 && segs[0] == "app" && segs[1] == "open") {
            // /app/open/main?tab=2 becomes [main]; /app/open alone becomes an empty list, which
            // parsePathSegments treats as the main tab.
            return parsePathSegments(segs.drop(2), uri, referrer)
        }
        LogUtil.w(TAG, "[DeepLink] https:// path not matched (segs=$segs) uri=$uri")
        return null
    }

    /**
     * 根据 path segments 分发到 action。
     * 兼容 nookapp://open 形态（segments 从 host 之后开始）和 https 形态（已剥掉 /app/open）。
     */
    private fun parsePathSegments(
        segs: List<String>,
        uri: Uri,
        referrer: String?,
    ): DeepLinkRequest? {
        val entry = inferEntry(uri, referrer)
        val now = System.currentTimeMillis()
        // Branch order matters: the empty check in the main branch guarantees segs[0] exists for
        // the chatbot test. Segments past those read are ignored, so task/details/42/x opens task
        // 42, while task/details without an id returns null.
        return when {
            // evaluation/options/{questionnaireId}?type=1
            segs.size >= 3 && segs[0] == "evaluation" && segs[1] == "options" -> {
                val qid = segs[2]
                val params = mutableMapOf("questionnaireId" to qid)
                // type is copied as questionnaireType only when present; no default is added.
                uri.getQueryParameter("type")?.let { params["questionnaireType"] = it }
                // requireLogin is fixed per branch: true here and for task and chatbot, false only
                // for the main tab, matching DeepLinkAction.defaultRequireLogin.
                DeepLinkRequest(
                    action = DeepLinkAction.OPEN_EVALUATION_OPTIONS,
                    params = params,
                    rawUri = uri.toString(),
                    entry = entry,
                    requireLogin = true,
                    receivedAtMillis = now,
                )
            }
            // task/details/{taskId}
            segs.size >= 3 && segs[0] == "task" && segs[1] == "details" -> {
                DeepLinkRequest(
                    action = DeepLinkAction.OPEN_TASK_DETAIL,
                    params = mapOf("taskId" to segs[2]),
                    rawUri = uri.toString(),
                    entry = entry,
                    requireLogin = true,
                    receivedAtMillis = now,
                )
            }
            // main 或无 segments → Tab
            segs.isEmpty() || segs[0] == "main" -> {
                // A missing tab defaults to "1"; the value is passed on as text without range
                // checks.
                val tab = uri.getQueryParameter("tab") ?: "1"
                DeepLinkRequest(
                    action = DeepLinkAction.OPEN_MAIN_TAB,
                    params = mapOf("tab" to tab),
                    rawUri = uri.toString(),
                    entry = entry,
                    requireLogin = false,
                    receivedAtMillis = now,
                )
            }
            // chatbot
            segs[0] == "chatbot" -> DeepLinkRequest(
                action = DeepLinkAction.OPEN_CHATBOT,
                params = emptyMap(),
                rawUri = uri.toString(),
                entry = entry,
                requireLogin = true,
                receivedAtMillis = now,
            )
            else -> {
                LogUtil.w(TAG, "[DeepLink] path segments unrecognized segs=$segs uri=$uri")
                null
            }
        }
    }

    private fun parsePayload(encoded: String, uri: Uri, referrer: String?): DeepLinkRequest? {
        // getQueryParameter has already decoded the value, so it is used as is; a '+' inside
        // the JSON stays a '+'. Malformed JSON throws here; parse catches it and returns null.
        val obj = JSONObject(encoded)
        // optString gives "" for a missing key, so a missing or blank action returns null.
        val action = obj.optString("action").takeIf { it.isNotBlank() } ?: return null
        val entry = obj.optString("entry").takeIf { it.isNotBlank() } ?: inferEntry(uri, referrer)
        val defaultRequireLogin = DeepLinkAction.defaultRequireLogin(action)
        // OR with the default means the payload can add a login requirement but never drop it.
        // open_task_detail with requireLogin=false stays true; open_main_tab with
        // requireLogin=true becomes true. A value optBoolean cannot read falls back to the
        // default.
        val requireLogin = if (obj.has("requireLogin")) {
            defaultRequireLogin || obj.optBoolean("requireLogin", defaultRequireLogin)
        } else {
            defaultRequireLogin
        }
        val params = mutableMapOf<String, String>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key in RESERVED_PAYLOAD_KEYS) continue
            // Non-string values keep their JSON text: 5 becomes "5", a nested object its JSON
            // string, JSON null becomes "null".
            val value = obj.opt(key)?.toString().orEmpty()
            params[key] = value
        }
        return DeepLinkRequest(
            action = action,
            params = params,
            rawUri = uri.toString(),
            entry = entry,
            requireLogin = requireLogin,
            receivedAtMillis = System.currentTimeMillis(),
        )
    }

    /**
     * 推断 entry 来源，便于埋点分流。
     * 优先级：
     * 1. query 显式 entry=xxx
     * 2. referrer 包含微信 → wechat
     * 3. referrer 包含 QQ → qq
     * 4. referrer 为 Chrome → browser
     * 5. https → web
     * 6. 其他 → external
     */
    private fun inferEntry(uri: Uri, referrer: String?): String {
        // An explicit entry query beats the referrer: ?entry=push yields push whatever the
        // referrer is.
        uri.getQueryParameter("entry")?.takeIf { it.isNotBlank() }?.let { return it }
        when {
            referrer?.contains("com.tencent.mm") == true -> return "wechat"
            referrer?.contains("com.tencent.mobileqq") == true -> return "qq"
            referrer?.startsWith("android-app://com.android.chrome") == true -> return "browser"
        }
        // With no entry and no matching referrer, an https link is tagged web and a nookapp link
        // external.
        return when (uri.scheme) {
            SCHEME_HTTPS -> "web"
            else -> "external"
        }
    }
}

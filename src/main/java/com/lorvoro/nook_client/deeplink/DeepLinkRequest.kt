/*
 * Holds one parsed link: flat string params plus action, raw URI, entry tag, login flag and
 * receive time. It converts to and from a Bundle so it can travel as an Intent extra. toBundle and
 * fromBundle share the same private keys, so a round trip keeps every field.
 */
package com.lorvoro.nook_client.deeplink

import android.os.Bundle

/**
 * 统一深链解析结果。由 DeepLinkParser 产出，经 PendingDeepLinkManager 暂存。
 *
 * - params 扁平为 String
 * - rawUri 保留原始串，用于埋点/调试
 * - requireLogin 默认由 DeepLinkAction.defaultRequireLogin 决定，payload.requireLogin 只能在此基础上追加登录要求，不能取消
 */
data class DeepLinkRequest(
    val action: String,
    val params: Map<String, String>,
    val rawUri: String,
    val entry: String,
    val requireLogin: Boolean,
    val receivedAtMillis: Long,
) {
    /**
     * 序列化进 Activity intent 时用的 Bundle 形式。
     * 反序列化用 [fromBundle]。
     */
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString(KEY_ACTION, action)
        bundle.putString(KEY_RAW_URI, rawUri)
        bundle.putString(KEY_ENTRY, entry)
        bundle.putBoolean(KEY_REQUIRE_LOGIN, requireLogin)
        bundle.putLong(KEY_RECEIVED_AT, receivedAtMillis)
        // Params go in a nested Bundle, so a param named action or entry cannot overwrite a
        // top-level field.
        val paramsBundle = Bundle()
        params.forEach { (k, v) -> paramsBundle.putString(k, v) }
        bundle.putBundle(KEY_PARAMS, paramsBundle)
        return bundle
    }

    companion object {
        private const val KEY_ACTION = "action"
        private const val KEY_RAW_URI = "raw_uri"
        private const val KEY_ENTRY = "entry"
        private const val KEY_REQUIRE_LOGIN = "require_login"
        private const val KEY_RECEIVED_AT = "received_at"
        private const val KEY_PARAMS = "params"

        /** 在 Activity.getIntent() 里取深链的 Extra key */
        const val EXTRA_DEEPLINK = "extra_deeplink_request"

        fun fromBundle(bundle: Bundle?): DeepLinkRequest? {
            if (bundle == null) return null
            // A null bundle, or one without action, yields null; other missing fields get defaults
            // below.
            val action = bundle.getString(KEY_ACTION) ?: return null
            val paramsBundle = bundle.getBundle(KEY_PARAMS) ?: Bundle()
            // A non-string value under a params key reads as "".
            val params = paramsBundle.keySet().associateWith { key ->
                paramsBundle.getString(key).orEmpty()
            }
            // A missing require_login defaults to true, a missing received_at to 0, and a missing
            // raw_uri or entry to "".
            return DeepLinkRequest(
                action = action,
                params = params,
                rawUri = bundle.getString(KEY_RAW_URI).orEmpty(),
                entry = bundle.getString(KEY_ENTRY).orEmpty(),
                requireLogin = bundle.getBoolean(KEY_REQUIRE_LOGIN, true),
                receivedAtMillis = bundle.getLong(KEY_RECEIVED_AT, 0L),
            )
        }
    }
}

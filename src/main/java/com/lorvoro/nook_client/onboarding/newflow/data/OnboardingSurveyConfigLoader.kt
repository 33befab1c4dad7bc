/*
 * Supplies one SurveyConfig to callers by trying an in-memory copy first, then a JSON string
 * stored in MMKV, then the bundled raw resource, and parses each with one shared Gson.
 * refreshFromServer fetches a wrapper whose prologue field is itself a JSON string, parses it a
 * second time, and writes that text to MMKV so a later load in a fresh process picks it up.
 * Refresh fills the in-memory copy only when nothing was loaded yet, so a running session keeps
 * the config it first saw.
 */
package com.lorvoro.nook_client.onboarding.newflow.data

import android.content.Context
import com.google.gson.Gson
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.tencent.mmkv.MMKV

/**
 * 单例：加载 onboarding 配置（内存 → MMKV → raw/onboarding_v2 打包版），
 * 并可从服务端刷新后写入本地。
 *
 * 服务端返回的 prologue 是与 onboarding_v2 同形状的 JSON 字符串（需要二次解析）。
 *
 * - **内存缓存**: [cached] 首次加载后复用。
 * - **磁盘缓存**: MMKV 持久化一份最后一次成功解析的 JSON。
 */
object OnboardingSurveyConfigLoader {

    private const val TAG = "OnboardingSurveyConfig"
    private const val MMKV_ID = "onboarding_survey_config"
    private const val KEY_CACHED_JSON = "cached_json"

    /**
     * Volatile so the unlocked fast-path read in load sees a value published by another thread.
     */
    @Volatile private var cached: SurveyConfig? = null
    private val gson = Gson()

    /**
     * 同步加载：内存 → MMKV → raw 打包版。
     */
    fun load(context: Context): SurveyConfig {
        cached?.let { return it }
        synchronized(this) {
            // Checked again inside the lock so that two threads racing past the first check only
            // read and parse once.
            cached?.let { return it }
            loadFromDisk()?.let { fromDisk ->
                cached = fromDisk
                return fromDisk
            }
            // Not wrapped in try, so a missing or malformed bundled file throws out of load to the
            // caller.
            return loadFromBundle(context).also { cached = it }
        }
    }

    /**
     * 拉取服务端配置并写入 MMKV；已加载的内存配置保持不变（仅在为空时写入）。
     *
     * 失败返回 null，**不动**已有缓存。
     */
    suspend fun refreshFromServer(context: Context): SurveyConfig? {
        return try {
            val api = HttpRequest.create(OnboardingPrologueApi::class.java)
            val response = api.getPrologue()
            if (!response.isSuccess) {
                LogUtil.w(TAG, "refresh: server code=${response.code} msg=${response.message}")
                return null
            }
            val wrapper = response.data
            if (wrapper == null) {
                LogUtil.w(TAG, "refresh: server data is null")
                return null
            }
            val inner = wrapper.prologue
            // A blank prologue counts as a failed refresh, so an empty string never replaces the
            // stored MMKV copy.
            if (inner.isBlank()) {
                LogUtil.w(TAG, "refresh: prologue field is blank, key=${wrapper.key}")
                return null
            }
            val config = try {
                gson.fromJson(inner, SurveyConfig::class.java)
            } catch (e: Exception) {
                LogUtil.e(TAG, "refresh: prologue JSON decode failed", e)
                return null
            }
            // The inner string is stored as received rather than re-serialized, so loadFromDisk
            // parses exactly what the server sent.
            saveToDisk(inner)
            // 只在 cached 为空时写入，已加载的配置保持不变。
            if (cached == null) cached = config
            LogUtil.i(TAG, "refresh: success key=${wrapper.key}")
            config
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e(TAG, "refresh failed", e)
            null
        }
    }

    // ── 持久化到 MMKV ─────────

    private fun loadFromDisk(): SurveyConfig? {
        return try {
            val v = MMKV.mmkvWithID(MMKV_ID, MMKV.SINGLE_PROCESS_MODE)
            // A missing key returns null and load falls through to the bundled resource; a stored
            // string that fails to parse is caught and also yields null.
            val json = v.decodeString(KEY_CACHED_JSON, null) ?: return null
            gson.fromJson(json, SurveyConfig::class.java)
        } catch (e: Exception) {
            LogUtil.w(TAG, "loadFromDisk failed: ${e.message}")
            null
        }
    }

    private fun saveToDisk(json: String) {
        try {
            MMKV.mmkvWithID(MMKV_ID, MMKV.SINGLE_PROCESS_MODE).encode(KEY_CACHED_JSON, json)
        } catch (e: Exception) {
            LogUtil.w(TAG, "saveToDisk failed: ${e.message}")
        }
    }

    // ── raw 资源兜底 ─────────────────────────────

    private fun loadFromBundle(context: Context): SurveyConfig {
        val input = context.resources.openRawResource(R.raw.onboarding_v2)
        val text = input.bufferedReader(Charsets.UTF_8).use { it.readText() }
        return gson.fromJson(text, SurveyConfig::class.java)
    }
}

/*
 * Persists the personalized-recommendation switch and the teen mode state (enabled flag, PWD and
 * age option index) in one private SharedPreferences file. The file is opened through the
 * application context, so any Context passed in reaches the same store. Every setter uses apply(),
 * which updates the in-memory value at once and writes to disk in the background.
 */
package com.lorvoro.nook_client.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * 设置页偏好存储（持久化）
 */
object SettingsPreferences {

    private const val PREFS_NAME = "settings_prefs"
    private const val KEY_PERSONALIZED_ENABLED = "personalized_enabled"
    private const val KEY_TEEN_MODE_ENABLED = "teen_mode_enabled"
    private const val KEY_TEEN_MODE_PWD = "teen_mode_pwd"
    private const val KEY_TEEN_MODE_AGE_INDEX = "teen_mode_age_index"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ---------- 个性化推荐 ----------
    fun isPersonalizedEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PERSONALIZED_ENABLED, true)

    /**
     * Personalized recommendation reads as on until false is stored, whereas teen mode below reads
     * as off until it is set.
     */
    fun setPersonalizedEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_PERSONALIZED_ENABLED, enabled).apply()

    // ---------- 青少年模式 ----------
    fun isTeenModeEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_TEEN_MODE_ENABLED, false)

    fun setTeenModeEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_TEEN_MODE_ENABLED, enabled).apply()

    /** 保存的 PWD，null 表示未设置 */
    fun getTeenModePwd(context: Context): String? =
        prefs(context).getString(KEY_TEEN_MODE_PWD, null)

    /**
     * Overwrites any earlier value. clearTeenModePwd removes the key, so getTeenModePwd returns
     * null again.
     */
    fun setTeenModePwd(context: Context, pwd: String) =
        prefs(context).edit().putString(KEY_TEEN_MODE_PWD, pwd).apply()

    fun clearTeenModePwd(context: Context) =
        prefs(context).edit().remove(KEY_TEEN_MODE_PWD).apply()

    /** 保存的年龄段选项索引，null 表示未选择 */
    fun getTeenModeAgeIndex(context: Context): Int? {
        // -1 is the unset default. Any negative stored index reads back as null, so storing a
        // negative index behaves like no choice.
        val v = prefs(context).getInt(KEY_TEEN_MODE_AGE_INDEX, -1)
        return if (v >= 0) v else null
    }

    fun setTeenModeAgeIndex(context: Context, index: Int) =
        prefs(context).edit().putInt(KEY_TEEN_MODE_AGE_INDEX, index).apply()
}

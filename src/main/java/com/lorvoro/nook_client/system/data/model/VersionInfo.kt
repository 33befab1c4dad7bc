/*
 * Holds the per-platform release entries parsed from the version payload and picks the Android
 * entry for the current environment, which the companion fixes as production.
 */
package com.lorvoro.nook_client.system.data.model

import com.google.gson.annotations.SerializedName

/**
 * 版本信息对象
 */
data class VersionInfo(
    @SerializedName("iosdev")
    val iosdev: PlatformVersion?,
    @SerializedName("iosofficial")
    val iosofficial: PlatformVersion?,
    @SerializedName("androiddev")
    val androiddev: PlatformVersion?,
    @SerializedName("androidofficial")
    val androidofficial: PlatformVersion?
) {
    /**
     * 获取当前环境的 Android 版本信息
     * 根据是否为生产环境返回对应的版本：
     * - 生产环境: androidofficial
     * - 其他环境: androiddev
     */
    fun getCurrentAndroidVersion(): PlatformVersion? {
        return if (isProductionEnvironment()) {
            // Falls back to the dev entry when the official one is null, so a payload with only
            // androiddev still yields a version.
            androidofficial ?: androiddev
        } else {
            androiddev ?: androidofficial
        }
    }
    
    companion object {
        /**
         * 判断是否为生产环境（固定为生产环境）
         */
        fun isProductionEnvironment(): Boolean {
            return true
        }
        
        /**
         * 获取当前环境对应的版本字段名
         */
        fun getCurrentAndroidChannelKey(): String {
            // Returns the JSON key matching the entry that getCurrentAndroidVersion prefers.
            return if (isProductionEnvironment()) {
                "androidofficial"
            } else {
                "androiddev"
            }
        }
    }
}

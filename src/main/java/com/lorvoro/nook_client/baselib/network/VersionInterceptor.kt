/*
 * An OkHttp interceptor appends a cached version string as query parameter "v" to outgoing
 * requests. The value is read from private SharedPreferences on every call, so a newly stored
 * version takes effect on the next request. The version-check path passes through unchanged, and
 * so does any request made while no version is cached or whose URL already carries "v".
 */
package com.lorvoro.nook_client.baselib.network

import android.content.Context
import android.content.SharedPreferences
import com.lorvoro.nook_client.baselib.utils.LogUtil
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 版本拦截器
 * 对除版本检查接口外的所有请求，自动添加版本号参数
 *
 * 功能说明：
 * 1. 自动为请求添加版本号参数 v={version}
 * 2. 排除版本检查接口本身
 * 3. 从持久化存储读取最新版本号
 *
 * 工作流程：
 * 1. 检查是否为版本检查接口，是则跳过
 * 2. 从 SharedPreferences 读取缓存的版本号
 * 3. 在 URL 中添加 v 参数
 * 4. 继续执行请求
 */
class VersionInterceptor(private val context: Context) : Interceptor {

    companion object {
        private const val TAG = "VersionInterceptor"

        // 版本检查接口路径
        private const val VERSION_CHECK_PATH = "/api/users/system/version"

        // 版本参数名
        private const val VERSION_PARAM_NAME = "v"

        // SharedPreferences 相关常量
        private const val PREFS_NAME = "app_config"
        private const val KEY_CACHED_VERSION = "cached_data_version"
    }

    // 懒加载 SharedPreferences 实例
    private val prefs: SharedPreferences by lazy {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val originalUrl = originalRequest.url

        // This is an exact comparison with the encoded path, so a trailing slash or a longer path
        // still gets the parameter.
        if (originalUrl.encodedPath == VERSION_CHECK_PATH) {
            return chain.proceed(originalRequest)
        }

        // 从 SharedPreferences 读取缓存的版本号
        val version = prefs.getString(KEY_CACHED_VERSION, null)

        if (version == null) {
            LogUtil.d(TAG, "未找到缓存的版本号，跳过添加参数")
            return chain.proceed(originalRequest)
        }

        // 检查原始 URL 是否已经有 v 参数，如果有则不覆盖
        val existingVParam = originalUrl.queryParameter(VERSION_PARAM_NAME)
        // For example, "/a?x=1" with cached "3" becomes "/a?x=1&v=3", while "/a?v=2" keeps v=2.
        val newUrl = if (existingVParam == null) {
            // 如果没有 v 参数，添加新的
            originalUrl.newBuilder()
                .addQueryParameter(VERSION_PARAM_NAME, version)
                .build()
        } else {
            // 如果已有 v 参数，保持原样不覆盖
            originalUrl
        }

        val newRequest = originalRequest.newBuilder()
            .url(newUrl)
            .build()

        // This also logs when an existing v was kept, so the logged version can differ from the
        // one in the URL.
        LogUtil.d(TAG, "添加版本号参数: v=$version, URL: $newUrl")

        return chain.proceed(newRequest)
    }
}

package com.lorvoro.nook_client.baselib.network

import android.content.Context
import com.lorvoro.nook_client.baselib.debug.EnvManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {
    private const val BASE_URL_RELEASE = "https://service-release.example/"
    private const val BASE_URL_DEBUG = "http://service-debug.example:9000"

    private const val DEFAULT_TIMEOUT = 30L         // 连接超时
    private const val LONG_READ_WRITE_TIMEOUT = 120L // 读写及整体请求超时

    @Volatile
    private var tokenProvider: TokenProvider? = null

    @Volatile
    private var appContext: Context? = null

    /**
     * `tokenProvider` and the context are read only once, when the client is first built. `init`
     * must therefore run before the first `createService` for auth and the version parameter to be
     * added.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            // 设置整体请求超时及读写超时
            .callTimeout(LONG_READ_WRITE_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(LONG_READ_WRITE_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(LONG_READ_WRITE_TIMEOUT, TimeUnit.SECONDS)

        // 注入认证
        tokenProvider?.let { provider ->
            builder.addInterceptor(AuthInterceptor(provider))
        }
        appContext?.let { builder.addInterceptor(VersionInterceptor(it)) }

        // 统一日志拦截器，记录每次接口请求与返回结果
        builder.addInterceptor(HttpLoggingInterceptor())
        builder.build()
    }

    private fun getBASE_URL(): String {
        // Retrofit requires the base URL to end with "/", and this one does. The debug
        // environment's CUSTOM address replaces it when chosen.
        if (EnvManager.getCurrentEnv() == EnvManager.Env.CUSTOM) return EnvManager.getCustomApiUrl()
        return BASE_URL_RELEASE
    }
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(getBASE_URL())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    // 初始化方法
    fun init(
        context: Context,
        tokenProvider: TokenProvider? = null
    ) {
        // Replacing the provider after the client exists has no effect on the headers.
        this.tokenProvider = tokenProvider
        this.appContext = context.applicationContext
    }

    // 创建接口实例
    fun <T> createService(serviceClass: Class<T>): T {
        return retrofit.create(serviceClass)
    }

    fun currentBaseUrl(): String = getBASE_URL()
}

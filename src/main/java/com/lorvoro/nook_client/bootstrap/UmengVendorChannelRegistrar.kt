/*
 * Registers the vendor push channels through reflection, so vendor SDK classes are never
 * referenced at compile time. The entry function calls one helper per vendor in a fixed order.
 * Most helpers first read the needed values from the manifest meta-data and return early when any
 * is missing. Each helper then looks up a static register method by class name and invokes it with
 * a null receiver. runCatching catches every failure, including a missing class, a signature
 * mismatch or an error thrown by register, and logs it, so one vendor failing never stops the ones
 * after it.
 */
package com.lorvoro.nook_client.bootstrap

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.lorvoro.nook_client.baselib.utils.LogUtil

private const val TAG = "UmengVendorPush"

/**
 * 推送初始化之后注册各厂商通道。
 * 华为总是尝试注册，其余厂商需清单中配置了对应参数；未集成对应 SDK 时反射失败并跳过。
 */
fun Application.registerUmengVendorChannelsAfterPushInit() {
    registerXiaomiIfPresent()
    registerHuaweiIfPresent()
    registerHonorIfPresent()
    registerMeizuIfPresent()
    registerOppoIfPresent()
    registerVivoIfPresent()
}

/**
 * Returns null when the key is absent, the app has no meta-data bundle, or the lookup throws.
 */
private fun Application.metaString(name: String): String? = try {
    @Suppress("DEPRECATION")
    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        ?.getString(name)
} catch (e: Exception) {
    null
}

/**
 * Example: " appid= 12345 " becomes "12345", while "appid=" or a blank value becomes null and
 * makes the caller return.
 */
private fun stripAppId(value: String?): String? =
    value?.trim()?.removePrefix("appid=")?.trim()?.takeIf { it.isNotEmpty() }

private fun stripAppKey(value: String?): String? =
    value?.trim()?.removePrefix("appkey=")?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Only matches a static register(Context) method; a vendor class without that exact signature
 * fails and is logged as a skip.
 */
private fun invokeRegisterOneArg(className: String, context: Application) {
    runCatching {
        val clazz = Class.forName(className)
        val m = clazz.getMethod("register", Context::class.java)
        m.invoke(null, context)
        LogUtil.i(TAG, "$className.register ok")
    }.onFailure {
        LogUtil.d(TAG, "$className skip: ${it.message}")
    }
}

private fun Application.registerXiaomiIfPresent() {
    val id = stripAppId(metaString("org.android.agoo.xiaomi.app_id")) ?: return
    val key = stripAppKey(metaString("org.android.agoo.xiaomi.app_key")) ?: return
    runCatching {
        val clazz = Class.forName("org.android.agoo.xiaomi.MiPushRegistar")
        // javaPrimitiveType is needed because the lookup must match a primitive boolean parameter;
        // the boxed Boolean class would not match.
        val m = clazz.getMethod(
            "register",
            Context::class.java,
            String::class.java,
            String::class.java,
            Boolean::class.javaPrimitiveType,
        )
        m.invoke(null, this@registerXiaomiIfPresent, id, key, false)
        LogUtil.i(TAG, "MiPushRegistar.register ok")
    }.onFailure {
        LogUtil.d(TAG, "Xiaomi skip: ${it.message}")
    }
}

private fun Application.registerHuaweiIfPresent() {
    invokeRegisterOneArg("org.android.agoo.huawei.HuaWeiRegister", this)
}

private fun Application.registerHonorIfPresent() {
    // Honor only checks that the id exists; the value itself is not passed on.
    val appId = metaString("com.hihonor.push.app_id")
    if (appId.isNullOrBlank()) return
    invokeRegisterOneArg("org.android.agoo.honor.HonorRegister", this)
}

private fun Application.registerMeizuIfPresent() {
    val appId = stripAppId(metaString("org.android.agoo.meizu.app_id")) ?: return
    val appKey = stripAppKey(metaString("org.android.agoo.meizu.app_key")) ?: return
    runCatching {
        val clazz = Class.forName("org.android.agoo.mezu.MeizuRegister")
        val m = clazz.getMethod("register", Context::class.java, String::class.java, String::class.java)
        m.invoke(null, this@registerMeizuIfPresent, appId, appKey)
        LogUtil.i(TAG, "MeizuRegister.register ok")
    }.onFailure {
        LogUtil.d(TAG, "Meizu skip: ${it.message}")
    }
}

private fun Application.registerOppoIfPresent() {
    // OPPO values are only trimmed, with no prefix stripping, and are passed as read.
    val key = metaString("org.android.agoo.oppo.app_key")?.trim()?.takeIf { it.isNotEmpty() } ?: return
    val secret = metaString("org.android.agoo.oppo.app_secret")?.trim()?.takeIf { it.isNotEmpty() } ?: return
    runCatching {
        val clazz = Class.forName("org.android.agoo.oppo.OppoRegister")
        val m = clazz.getMethod("register", Context::class.java, String::class.java, String::class.java)
        m.invoke(null, this@registerOppoIfPresent, key, secret)
        LogUtil.i(TAG, "OppoRegister.register ok")
    }.onFailure {
        LogUtil.d(TAG, "OPPO skip: ${it.message}")
    }
}

private fun Application.registerVivoIfPresent() {
    // Either the vivo id or the key is enough, and neither value is passed to register.
    val hasId = !metaString("com.vivo.push.app_id").isNullOrBlank() ||
        !metaString("com.vivo.push.api_key").isNullOrBlank()
    if (!hasId) return
    invokeRegisterOneArg("org.android.agoo.vivo.VivoRegister", this)
}

/*
 * Sets up the push and analytics SDK in two stages. preInitUmengAnalyticsIfPossible runs a preinit
 * using the app key from manifest metadata, and initUmengPushIfNeeded later performs the full init
 * on a background thread. The full init submits policy consent, initializes with the key and
 * message secret, tunes analytics, prepares notification channels, installs logging handlers on
 * the PushAgent and then registers. Only a successful registration leads to alias syncing and,
 * posted to the main thread, vendor channel registration. A process-wide AtomicBoolean limits the
 * full init to the first call.
 */
package com.lorvoro.nook_client.bootstrap

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.push.NookOppoNotificationChannels
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.common.UPushNotificationChannel
import com.umeng.message.entity.UMessage
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "UmengPush"

/**
 * Process-wide guard that is never reset, so an early return or a failed init still blocks any
 * later attempt in the same process.
 */
private val umengPushRegistrationAttempted = AtomicBoolean(false)

fun Application.preInitUmengAnalyticsIfPossible() {
    // A missing app key in manifest metadata silently disables preinit.
    val appKey = getApplicationMetaString("UMENG_APPKEY") ?: return
    if (shouldSkipUmengSdkInit()) {
        LogUtil.w(TAG, "Skip preInit on mock/debug emulator API ${Build.VERSION.SDK_INT}")
        return
    }
    // A failure to enable logging is ignored, unlike the preInit failure below, which is logged.
    runCatching { UMConfigure.setLogEnabled(true) }
    runCatching { UMConfigure.preInit(this, appKey, "default") }
        .onFailure { LogUtil.e(TAG, "UMConfigure.preInit failed", it) }
}

fun NookApplication.initUmengPushIfNeeded() {
    // Only the first caller wins the compare-and-set from false to true; concurrent or repeated
    // calls return here.
    if (!umengPushRegistrationAttempted.compareAndSet(false, true)) return

    val app = this
    if (app.shouldSkipUmengSdkInit()) {
        LogUtil.w(TAG, "Skip init on mock/debug emulator API ${Build.VERSION.SDK_INT}")
        return
    }
    // Both keys must be present. Because the flag is already set, a missing key means push is
    // never initialized for this process.
    val appKey = app.getApplicationMetaString("UMENG_APPKEY") ?: return
    val messageSecret = app.getApplicationMetaString("UMENG_MESSAGE_SECRET") ?: return

    // The SDK init and register calls run off the calling thread, so this function returns before
    // registration completes.
    Thread({
        runCatching {
            // Consent is submitted before init; its failure is logged but does not stop init.
            runCatching { UMConfigure.submitPolicyGrantResult(app, true) }
                .onFailure { LogUtil.e(TAG, "submitPolicyGrantResult failed", it) }

            UMConfigure.setLogEnabled(true)
            UMConfigure.init(
                app,
                appKey,
                "default",
                UMConfigure.DEVICE_TYPE_PHONE,
                messageSecret
            )
            // The analytics settings depend on init having finished, which this helper checks
            // itself.
            configureUmengAnalyticsAfterInit(app)
            createUmengNotificationChannels(app)

            val pushAgent = PushAgent.getInstance(app)
            configureUmengPushAgent(pushAgent)

            pushAgent.register(object : UPushRegisterCallback {
                override fun onSuccess(deviceToken: String) {
                    LogUtil.i(TAG, "register success, deviceToken=$deviceToken")
                    // Alias sync is requested before the vendor channels are scheduled, and
                    // neither happens when registration fails.
                    UmengPushAliasBinder.requestSync(app)
                    scheduleVendorPushRegisterOnMain(app)
                }

                override fun onFailure(code: String, desc: String) {
                    LogUtil.e(TAG, "register failed: code=$code desc=$desc (skip vendor channel register)")
                }
            })
        }.onFailure { LogUtil.e(TAG, "initUmengPushIfNeeded threw", it) }
    }, "UmengPushInit").start()
}

private fun configureUmengPushAgent(api: PushAgent) {
    // All setters share one runCatching, so an exception in one skips every setter after it.
    runCatching {
        api.setDisplayNotificationNumber(0)
        api.setMessageHandler(object : UmengMessageHandler() {
            // Each override only logs the raw message and then defers to the base handler, which
            // keeps the default SDK behaviour.
            override fun dealWithNotificationMessage(context: Context, msg: UMessage) {
                LogUtil.i(TAG, "notification arrive: ${msg.raw}")
                super.dealWithNotificationMessage(context, msg)
            }

            override fun dealWithCustomMessage(context: Context, msg: UMessage) {
                LogUtil.i(TAG, "custom arrive: ${msg.raw}")
                super.dealWithCustomMessage(context, msg)
            }
        })
        api.setNotificationClickHandler(object : UmengNotificationClickHandler() {
            override fun openActivity(context: Context, msg: UMessage) {
                LogUtil.i(TAG, "click openActivity: ${msg.raw}")
                super.openActivity(context, msg)
            }

            override fun launchApp(context: Context, msg: UMessage) {
                LogUtil.i(TAG, "click launchApp: ${msg.raw}")
                super.launchApp(context, msg)
            }

            override fun openUrl(context: Context, msg: UMessage) {
                LogUtil.i(TAG, "click openUrl: ${msg.raw}")
                super.openUrl(context, msg)
            }

            override fun dismissNotification(context: Context, msg: UMessage) {
                LogUtil.i(TAG, "dismiss: ${msg.raw}")
                super.dismissNotification(context, msg)
            }
        })
        api.setThirdTokenCallback { type, token ->
            LogUtil.i(TAG, "thirdToken type=$type token=$token")
        }
        api.setConnectStateListener { isOnline ->
            LogUtil.i(TAG, "connect state online=$isOnline")
        }
    }.onFailure { LogUtil.e(TAG, "configureUmengPushAgent failed", it) }
}

private fun createUmengNotificationChannels(context: Context) {
    runCatching {
        // Both calls are made for their side effect of obtaining the default and silent channels;
        // their return values are discarded.
        UPushNotificationChannel.getDefaultMode(context)
        UPushNotificationChannel.getSilenceMode(context)
        if ("default".equals("oppo", ignoreCase = true)) {
            NookOppoNotificationChannels.ensureRegistered(context)
        }
    }.onFailure { LogUtil.e(TAG, "createUmengNotificationChannels failed", it) }
}

private fun configureUmengAnalyticsAfterInit(app: Application) {
    // If getInitStatus throws, status counts as false and the analytics settings are skipped.
    val status = runCatching { UMConfigure.getInitStatus() }.getOrDefault(false)
    if (!status) return
    runCatching {
        MobclickAgent.setScenarioType(app, MobclickAgent.EScenarioType.E_UM_NORMAL)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        MobclickAgent.setCatchUncaughtExceptions(true)
    }.onFailure { LogUtil.e(TAG, "configureUmengAnalyticsAfterInit failed", it) }
}

private fun isRunningOnEmulator(): Boolean {
    // Any single heuristic on the build properties is enough. For example, a FINGERPRINT starting
    // with "generic" returns true whatever the model or manufacturer.
    return Build.FINGERPRINT.startsWith("generic") ||
        Build.FINGERPRINT.lowercase().contains("emulator") ||
        Build.MODEL.contains("Emulator", ignoreCase = true) ||
        Build.MODEL.contains("Android SDK built for", ignoreCase = true) ||
        Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) ||
        (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
        "google_sdk" == Build.PRODUCT ||
        Build.PRODUCT.contains("sdk_gphone", ignoreCase = true)
}

private fun Application.getApplicationMetaString(key: String): String? {
    return try {
        // Null comes back when the metadata is absent, the key is missing or not a string, or the
        // lookup throws. Callers treat null as a reason to skip their step.
        val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val bundle = info.metaData ?: return null
        bundle.getString(key)
    } catch (_: Exception) {
        null
    }
}

// Vendor channels are registered on the main thread once a UPush device token exists.
internal fun scheduleVendorPushRegisterOnMain(app: Application) {
    Handler(Looper.getMainLooper()).post {
        // Exceptions are caught so that a vendor registration failure is logged instead of
        // crashing the main thread.
        runCatching {
            LogUtil.i(TAG, "UPush deviceToken ok, registering vendor channels (main thread)")
            VendorPushBootstrap.registerVendorChannels(app)
        }.onFailure { LogUtil.e(TAG, "VendorPushBootstrap.registerVendorChannels failed", it) }
    }
}

private fun Application.shouldSkipUmengSdkInit(): Boolean {
    return false
}

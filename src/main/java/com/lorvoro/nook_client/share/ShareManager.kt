package com.lorvoro.nook_client.share

import android.app.Activity
import android.app.Application
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.share.qq.QQShareHelper
import com.lorvoro.nook_client.share.wechat.WeChatShareHelper
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneSession
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneTimeline
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent

/**
 * 分享管理器
 *
 * 单例单入口 API，维护 IWXAPI 和 Tencent 实例。
 *
 * - 内存对象，通过 [@Volatile] 保证跨线程可见性
 * - [appContext] 通过 [@Volatile] 保证跨线程可见性
 *
 * 建议调用顺序：
 * - [init] -> [isWeChatInstalled],
 *   [isQQInstalled] -> [share].
 * - 进程被杀后需要重新调用 [init]，否则 [@Volatile] 引用为 null。
 */
object ShareManager {
    /** 日志 TAG */
    private const val TAG = "ShareManager"
    /** 当尚未初始化时，返回的错误码 */
    private const val NOT_INITIALIZED_CODE = -10
    /** 当 QQ 分享文本时，返回的错误码 */
    private const val QQ_TEXT_UNSUPPORTED_CODE = -4

    /** appContext 对象，通过 Volatile 保证跨线程可见性 */
    @Volatile
    private var appContext: Application? = null


    /** QQ FileProvider authority，通过 Volatile 保证跨线程可见性 */
    @Volatile
    private var qqFileProviderAuthority: String? = null

    /** IWXAPI 对象，通过 Volatile 保证跨线程可见性 */
    @Volatile
    private var wxApi: IWXAPI? = null

    /** 获取 IWXAPI，未初始化时返回 null */
    fun wxApiOrNull(): IWXAPI? = wxApi

    /** Tencent，通过 Volatile 保证跨线程可见性 */
    @Volatile
    private var qqTencent: Tencent? = null

    /** 获取 Tencent，未初始化时返回 null */
    fun qqTencentOrNull(): Tencent? = qqTencent

    /** 判断是否已经初始化 */
    fun isInitialized(): Boolean {
        // This stays false while Tencent.createInstance keeps returning null, so a later init
        // retries only the QQ part.
        return wxApi != null && qqTencent != null
    }

    /**
     * 通过 [init] 方法完成初始化，为 [appContext]、[wxApi]、[qqTencent] 赋值；均已初始化时直接跳过。
     *
     * @param wechatAppId 微信 appId
     * @param qqAppId QQ appId
     * @param qqFileProviderAuthority QQ FileProvider authority，本地图片分享需要
     */
    @Synchronized
    fun init(
        app: Application,
        wechatAppId: String,
        qqAppId: String,
        qqFileProviderAuthority: String,
    ) {
        if (wxApi != null && qqTencent != null) {
            LogUtil.d(TAG, "init 已初始化，跳过")
            return
        }
        // Only the first Application passed in is kept; later calls never replace it.
        if (appContext == null) {
            appContext = app
        }

        // The api is stored even when registerApp returns false; that result is only logged.
        if (wxApi == null) {
            val api = WXAPIFactory.createWXAPI(app, wechatAppId, /* checkSignature */ true)
            val ok = api.registerApp(wechatAppId)
            LogUtil.i(TAG, "WXAPI registerApp appId=$wechatAppId registered=$ok")
            wxApi = api
        }

        if (qqTencent == null) {
            // This is set before createInstance so the instance is created with the permission
            // flag already granted.
            Tencent.setIsPermissionGranted(true)
            val t = Tencent.createInstance(qqAppId, app.applicationContext, qqFileProviderAuthority)
            if (t != null) {
                qqTencent = t
                // The authority is stored only after creation succeeds, so it is null exactly when
                // qqTencent is null.
                ShareManager.qqFileProviderAuthority = qqFileProviderAuthority
                LogUtil.i(TAG, "Tencent.createInstance 成功 appId=$qqAppId authority=$qqFileProviderAuthority")
            } else {
                LogUtil.e(TAG, "Tencent.createInstance 返回 null，qqAppId=$qqAppId")
            }
        }
    }

    /** WeChat 是否安装，封装 [IWXAPI.isWXAppInstalled] */
    fun isWeChatInstalled(): Boolean {
        val api = wxApi ?: return false
        return api.isWXAppInstalled
    }

    /** QQ 是否安装，封装 [Tencent.isSupportShareToQQ] */
    fun isQQInstalled(): Boolean {
        val ctx = appContext ?: return false
        // Any exception from the SDK check is reported as not installed.
        return runCatching { Tencent.isSupportShareToQQ(ctx) }.getOrDefault(false)
    }

    // region share
    /**
     * 统一分享入口。
     *
     * 不在此处检查 isInstalled，仅依赖 wxApi/qqTencent null 作为保护。
     *
     * QQ / QQ 空间分享文本时直接返回失败，并向 ShareResultEventBus 发出事件。
     *
     * @param activity 当前 Activity（QQ Tencent 需要）
     * @param data 分享数据
     * @param platform 目标平台
     */
    suspend fun share(
        activity: Activity,
        data: ShareData,
        platform: SharePlatform,
    ): ShareResult {
        // The volatile fields are read once, so the null check and the dispatch use the same
        // instances.
        val api = wxApi
        val tencent = qqTencent
        // A WeChat share also fails here when only the QQ setup failed, because both instances are
        // required.
        if (api == null || tencent == null) {
            LogUtil.w(TAG, "share 在未初始化状态下被调用 platform=$platform")
            return ShareResult.Failure(NOT_INITIALIZED_CODE, "ShareManager not initialized")
        }

        // Text to QQ or Qzone is rejected before any SDK call; unlike the init failure, this
        // result is also broadcast.
        if (data.type == ShareContentType.text &&
            (platform == SharePlatform.qq || platform == SharePlatform.qzone)
        ) {
            val result = ShareResult.Failure(
                QQ_TEXT_UNSUPPORTED_CODE,
                "QQ text unsupported, product pending confirmation",
            )
            ShareResultEventBus.emit(ShareResultEvent(platform, data.type, result))
            return result
        }

        // This when is exhaustive, so a new SharePlatform value must get a branch here.
        return when (platform) {
            SharePlatform.wechatSession -> WeChatShareHelper.share(api, data, WXSceneSession)
            SharePlatform.wechatTimeline -> WeChatShareHelper.share(api, data, WXSceneTimeline)
            SharePlatform.qq -> QQShareHelper.shareToQQ(activity, tencent, data)
            SharePlatform.qzone -> QQShareHelper.shareToQzone(activity, tencent, data)
        }
    }
    // endregion
}

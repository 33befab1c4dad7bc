/*
 * Sets up app-wide services when the process starts. onCreate runs a fixed sequence: analytics
 * pre-init, login state refresh, behaviour tracker install, push store and location privacy setup,
 * WebSocket and profile sync on the shared applicationScope, and finally the SDKs that need
 * privacy consent. Those last SDKs start only if consent is already recorded. Privacy queries and
 * the continuation after agreement go to a lazily created privacy coordinator.
 */
package com.lorvoro.nook_client

import android.content.Context
import android.util.Log
import com.lorvoro.nook_client.baselib.BaseApplication
import com.lorvoro.nook_client.baselib.agentsocket.AgentWebSocketClient
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.network.TokenProvider
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.baselib.tracking.TrackerConfig
import com.lorvoro.nook_client.bootstrap.installWebSocketAndEmojiProfileSync
import com.lorvoro.nook_client.bootstrap.initBuglyIfNeeded
import com.lorvoro.nook_client.bootstrap.initShareIfNeeded
import com.lorvoro.nook_client.bootstrap.initUmengPushIfNeeded
import com.lorvoro.nook_client.bootstrap.preInitUmengAnalyticsIfPossible
import com.lorvoro.nook_client.location.AmapLocationHelper
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.notification.SystemPushDao
import com.lorvoro.nook_client.privacy.NookPrivacyCoordinator
import com.lorvoro.nook_client.system.data.model.PlatformVersion
import com.lorvoro.nook_client.tracking.UmengBehaviorVendor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class NookApplication : BaseApplication() {
    /**
     * Set only through bindWebSocketClient; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var wsClient: AgentWebSocketClient
        private set

    /**
     * SupervisorJob lets one failing child coroutine end without cancelling the others that share
     * this scope, such as the WebSocket sync and the crash reporting setup.
     */
    internal val applicationScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Built once on first access, which in onCreate happens during installBehaviorTrackerIfNeeded.
     */
    internal val umengBehaviorVendor by lazy { UmengBehaviorVendor(this) }

    /** Set when the old onboarding has just sent its tutorial request. */
    var tutorialJustTriggered: Boolean = false

    /** 隐私协议相关逻辑的委托对象，对外 API 均委托至此。 */
    private val privacyCoordinator by lazy { NookPrivacyCoordinator(this) }

    /**
     * The lambda calls UserSessionManager.getToken on each use, so callers get the token for the
     * current login rather than one captured at startup.
     */
    override fun getTokenProvider(): TokenProvider =
        TokenProvider { UserSessionManager.getToken(this) }

    companion object {
        /**
         * Returns null when the application context is not a NookApplication instead of throwing a
         * cast error.
         */
        fun from(context: Context): NookApplication? = context.applicationContext as? NookApplication
    }

    override fun onCreate() {
        super.onCreate()
        preInitUmengAnalyticsIfPossible()
        BaseActivity.registerDebugOverlayRenderer(ComposableSingletonsNookApplicationKt.`lambda-1`)
        UserSessionManager.refreshLoginState(this)
        installBehaviorTrackerIfNeeded()
        SystemPushDao.init(this)
        AmapLocationHelper.initPrivacyCompliance(this)
        installWebSocketAndEmojiProfileSync(applicationScope)
        // Consent-gated SDKs are skipped entirely when consent is not recorded, and onCreate does
        // not retry them.
        initMustAfterUserAgreeSDK()
        initThirdPartyAnalyticsSdk()
    }

    private fun installBehaviorTrackerIfNeeded() {
        // The early return means a repeated call keeps the first config, including the consent
        // flag captured then.
        if (Tracker.isInitialized()) return
        Tracker.init(
            TrackerConfig(
                this,
                { provideTrackingUserIdForPayload() },
                hasAgreedPrivacyPolicy(),
                behaviorVendors = listOf(umengBehaviorVendor)
            )
        )
    }

    /** 埋点用户标识：优先 Nook 号，其次用户 ID，都没有时为空串。 */
    private fun provideTrackingUserIdForPayload(): String {
        // For example, " 12345 " becomes "12345", while a null or blank number falls through to
        // the user id.
        val nookNumber = UserSessionManager.getNookNumber(this)?.trim().orEmpty()
        if (nookNumber.isNotEmpty()) return nookNumber
        val userId = UserSessionManager.getUserId(this)
        // A user id of 0 counts as no user, so with no Nook number either the result is the empty
        // string.
        if (userId != 0L) return userId.toString()
        return ""
    }

    //初始化友盟等（需要隐私合规）
    private fun initMustAfterUserAgreeSDK() {
        if (!hasAgreedPrivacyPolicy()) return
        initUmengPushIfNeeded()
        initBuglyIfNeeded(applicationScope)
        initShareIfNeeded()
    }

    /** 绑定 WebSocket 客户端，供 [wsClient] 读取。 */
    internal fun bindWebSocketClient(client: AgentWebSocketClient) {
        wsClient = client
    }

    fun hasAgreedPrivacyPolicy(): Boolean = privacyCoordinator.hasAgreedPrivacyPolicy()

    fun savePrivacyAgreementStatus() {
        privacyCoordinator.savePrivacyAgreementStatus()
    }

    fun continueAppInitializationAfterPrivacyAgreed(
        onForceUpdate: ((PlatformVersion) -> Unit)? = null,
        onContinue: (() -> Unit)? = null
    ) {
        privacyCoordinator.continueAppInitializationAfterPrivacyAgreed(
            onForceUpdate, onContinue
        )
    }

    fun resetPrivacyPolicyStatusForDebug() = privacyCoordinator.resetPrivacyPolicyStatusForDebug()

    /**
     * 包装默认异常处理器：先在 Logcat 打一条 `NookCrash`，再交给原处理器。
     */
    private fun installDebugUncaughtExceptionLogger() {
        val original = Thread.getDefaultUncaughtExceptionHandler() ?: return
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Log.e("NookCrash", "FATAL thread=${t.name} — 在 Logcat 搜 NookCrash 或 AndroidRuntime", e)
            original.uncaughtException(t, e)
        }
    }

    /** 占位，当前为空实现。 */
    private fun initThirdPartyAnalyticsSdk() {

    }
}

/*
 * Base class for the app's activities. Each lifecycle callback logs with the tag "[生命周期]
 * ClassName". onCreate runs in a fixed order: screen adaptation, ARouter injection, edge-to-edge
 * system bars, the subclass's initData, a back handler, and finally the Compose root. That root
 * draws ComposeContent with any companion-registered debug overlay layered above it, driven by the
 * observable debugPanelVisible state. onResume registers the activity with ToastUtils and
 * DialogQueueManager, and onPause removes it again, so both registrations last only while the
 * activity is in the foreground.
 */
package com.lorvoro.nook_client.baselib.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.annotation.ColorInt
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.ViewCompat
import androidx.core.view.doOnAttach
import androidx.fragment.app.FragmentActivity
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.debug.ShakeDetector
import com.lorvoro.nook_client.baselib.screen.ScreenAdapt
import com.lorvoro.nook_client.baselib.utils.DialogQueueManager
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.ToastUtils

/**
 * App 级基础 Activity（提供生命周期日志）
 *
 * 所有 App 内 Activity 的统一基类，自动输出生命周期日志。
 *
 * 生命周期日志 tag 格式：[生命周期] ClassName
 *
 * 用法：
 * ```
 * class MyActivity : BaseActivity() {
 *     override fun initData() { }
 *     @Composable
 *     override fun ComposeContent() { MyScreen() }
 * }
 * ```
 */
abstract class BaseActivity : FragmentActivity(), DialogQueueManager.DialogStatusObserver {

    /**
     * Stays zero until the first onStop, so onStart can tell a first start from a return from the
     * background.
     */
    private var stopTimestamp = 0L

    private val activityName: String
        get() = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.i("[生命周期] $activityName", "onCreate — 页面创建")

        ScreenAdapt.applyActivity(this)

        // Injection runs before initData, so fields filled by ARouter can already be read there.
        ARouter.getInstance().inject(this)

        // The status bar scrim is always transparent in both light and dark mode, while the
        // navigation bar uses the subclass's scrim color for both modes.
        val navScrim = navigationBarScrimColorInt()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(navScrim, navScrim),
        )
        // From API 29 the system may add its own contrast scrim behind a transparent navigation
        // bar; turning that off leaves only navigationBarScrimColorInt visible.
        if (Build.VERSION.SDK_INT >= 29) {
            window.isNavigationBarContrastEnforced = false
        }

        initData()

        // The callback is bound to this activity's lifecycle. Otherwise, it disables itself and
        // re-dispatches, so the next enabled callback or the default back behavior handles the
        // press. Without the disable, onBackPressed would reach this same callback again. It
        // re-enables right after, ready for the next press.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isDebugBuild && debugPanelVisible) {
                    dismissDebugPanel()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        if (useComposeContent()) {
            setContent {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    ComposeContent()
                    // Drawn after ComposeContent, so it sits on top in the Box. Reading
                    // debugPanelVisible here makes the overlay recompose when show or dismiss
                    // changes it, and the lambda lets the overlay close itself.
                    debugOverlayRenderer?.invoke(debugPanelVisible) { dismissDebugPanel() }
                }
            }

            // Insets are requested again after setContent so the new content receives them; if the
            // decor view is not attached yet, the request waits until it is.
            val decorView = window.decorView
            if (decorView.isAttachedToWindow) {
                ViewCompat.requestApplyInsets(decorView)
            } else {
                decorView.doOnAttach { ViewCompat.requestApplyInsets(it) }
            }
        }
    }

    /**
     * 是否由 [ComposeContent] 作为根 Compose。设为 `false` 时不调用 setContent，由子类自行 [setContentView]。
     */
    open fun useComposeContent(): Boolean = true

    /**
     * 从 intent 中安全读取路由参数。
     *
     * 用于 `@Route` 跳转 Activity 时接收 `withXxx()` 传递的额外数据，
     * 封装 `intent.extras` 拆箱 + 类型强转 + null 安全处理。
     *
     * ```kotlin
     * @Autowired var storeId: String? = null
     * @Autowired var backFlag: Boolean = false
     *
     * override fun initData() {
     *     storeId = getRouteParam("key_store_id")
     *     backFlag = getRouteParam("key_back_flag", false)!!
     * }
     * ```
     *
     * @param key  与 `withXxx()` 中参数名一致的键
     * @param default 取不到时的默认值，默认 null
     * @return     取得的参数值，类型由调用处 `var` 声明的类型推导
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <T> getRouteParam(key: String, default: T? = null): T? =
        intent.extras?.get(key) as? T ?: default

    /** 调试面板是否可见 — 驱动 Composable 重组的状态 */
    var debugPanelVisible by mutableStateOf(false)
        /**
         * Only showDebugPanel and dismissDebugPanel can change it.
         */
        private set

    /** 摇一摇检测器。非 debug 变体永不触发（isDebugBuild = false） */
    private val debugShakeDetector by lazy {
        // Lazy, so the detector is built only the first time onResume or onPause touches it while
        // isDebugBuild is true.
        ShakeDetector(onShake = {
            if (isDebugBuild) showDebugPanel()
        })
    }

    fun showDebugPanel() { debugPanelVisible = true }
    fun dismissDebugPanel() { debugPanelVisible = false }

    /**
     * Fixed to false here, so the shake detector, the shake-triggered panel and the panel branch
     * of the back handler stay inactive; showDebugPanel can still be called directly.
     */
    val isDebugBuild: Boolean
        get() = false

    override fun onStart() {
        super.onStart()
        // Integer division truncates: stopped at 10_000 ms and started at 73_500 ms logs 63s.
        if (stopTimestamp > 0) {
            val elapsed = (System.currentTimeMillis() - stopTimestamp) / 1000
            LogUtil.i("[生命周期] $activityName", "onStart — 从后台回前台，后台停留 ${elapsed}s")
        } else {
            LogUtil.i("[生命周期] $activityName", "onStart — 页面可见")
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtil.i("[生命周期] $activityName", "onResume — 页面活跃可交互")
        com.lorvoro.nook_client.baselib.utils.ToastUtils.registerForegroundContext(this)
        if (isDebugBuild) debugShakeDetector.start(this)
        // 注册弹窗状态观察者
        com.lorvoro.nook_client.baselib.utils.DialogQueueManager.registerObserver(this)
    }

    override fun onPause() {
        LogUtil.i("[生命周期] $activityName", "onPause — 页面即将不可交互")
        com.lorvoro.nook_client.baselib.utils.ToastUtils.unregisterForegroundContext(this)
        if (isDebugBuild) debugShakeDetector.stop(this)
        // 注销弹窗观察者
        com.lorvoro.nook_client.baselib.utils.DialogQueueManager.unregisterObserver(this)
        super.onPause()
    }

    override fun onStop() {
        stopTimestamp = System.currentTimeMillis()
        LogUtil.i("[生命周期] $activityName", "onStop — 进入后台")
        super.onStop()
    }

    override fun onDestroy() {
        LogUtil.i("[生命周期] $activityName", "onDestroy — 页面销毁")
        super.onDestroy()
    }

    override fun onDialogShow() {}

    override fun onDialogDismiss() {}

    // ==================== 子类重写 ====================

    /** 子类初始化数据（放在 onCreate 中，setContent 之前） */
    open fun initData() {}

    /** 子类可重写以调整底部导航栏的衬色 */
    @ColorInt
    protected open fun navigationBarScrimColorInt(): Int = Color.TRANSPARENT

    /** Compose UI 入口，由 setContent 调用 */
    @Composable
    open fun ComposeContent() {}

    companion object {
        @Volatile
        private var debugOverlayRenderer: (@Composable (Boolean, () -> Unit) -> Unit)? = null

        /** 注册调试面板渲染函数 */
        fun registerDebugOverlayRenderer(renderer: @Composable (Boolean, () -> Unit) -> Unit) {
            // Replaces any earlier renderer. Since the field is not Compose state, activities pick
            // it up only when that part of their content next composes.
            debugOverlayRenderer = renderer
        }
    }
}

/*
 * Base class for the app's fragments. Each lifecycle callback logs with the tag "[生命周期]
 * ClassName". onCreate calls initData, and onCreateView returns a ComposeView that renders the
 * subclass's ComposeContent. Because onCreate runs before onCreateView, initData has finished
 * before the content first composes. stopTimestamp, set in onStop, lets the next onStart log how
 * long the fragment was stopped.
 */
package com.lorvoro.nook_client.baselib.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import com.lorvoro.nook_client.baselib.utils.LogUtil

/**
 * App 级基础 Fragment（提供生命周期日志）
 *
 * 所有 App 内 Fragment 的统一基类，自动输出生命周期日志。
 *
 * 生命周期日志 tag 格式：[生命周期] ClassName
 *
 * 用法：
 * ```
 * class MyFragment : BaseFragment() {
 *     @Composable
 *     override fun ComposeContent() { MyScreen() }
 * }
 * ```
 *
 * @see BaseActivity Activity 版本
 */
abstract class BaseFragment : Fragment() {

    /**
     * Zero means the fragment has never stopped, so onStart logs the plain first-visible message.
     */
    private var stopTimestamp = 0L

    private val fragmentName: String
        get() = javaClass.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // 在所属 ViewTreeLifecycleOwner 销毁时释放组合
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { ComposeContent() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.i("[生命周期] $fragmentName", "onCreate — 页面创建")
        initData()
    }

    override fun onStart() {
        super.onStart()
        if (stopTimestamp > 0) {
            // Whole seconds, truncated: a stop at 5_000 ms and a start at 7_900 ms logs 2s.
            val elapsed = (System.currentTimeMillis() - stopTimestamp) / 1000
            LogUtil.i("[生命周期] $fragmentName", "onStart — 从后台回前台，后台停留 ${elapsed}s")
        } else {
            LogUtil.i("[生命周期] $fragmentName", "onStart — 页面可见")
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtil.i("[生命周期] $fragmentName", "onResume — 页面活跃可交互")
    }

    override fun onPause() {
        LogUtil.i("[生命周期] $fragmentName", "onPause — 页面即将不可交互")
        super.onPause()
    }

    override fun onStop() {
        stopTimestamp = System.currentTimeMillis()
        LogUtil.i("[生命周期] $fragmentName", "onStop — 进入后台")
        super.onStop()
    }

    override fun onDestroyView() {
        // This can run several times per fragment instance, since the view may be destroyed and
        // recreated while the fragment itself stays alive.
        LogUtil.i("[生命周期] $fragmentName", "onDestroyView — 视图销毁")
        super.onDestroyView()
    }

    override fun onDestroy() {
        LogUtil.i("[生命周期] $fragmentName", "onDestroy — 页面销毁")
        super.onDestroy()
    }

    // ==================== 子类重写 ====================

    /** 子类初始化数据（放在 onCreate 中，Compose 视图创建之前） */
    open fun initData() {}

    /** Compose UI 入口，由 onCreateView 调用 */
    @Composable
    protected abstract fun ComposeContent()
}

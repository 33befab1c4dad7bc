/*
 * Renders a composable lambda off screen into a new ARGB_8888 bitmap on the main thread, either at
 * a fixed pixel size or at a fixed width with a measured height. Both paths follow the same
 * sequence: create a ComposeView whose lifecycle owner is taken from the context chain, attach it
 * invisibly under the activity content root, then measure, lay out and draw it onto a bitmap
 * canvas. The view is removed in a finally block, and the dispose-on-detach strategy then releases
 * its composition. The wrap-height path waits two main-looper turns before measuring, and fails if
 * the height stays zero.
 */
package com.lorvoro.nook_client.page.evaluation.share

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.LifecycleOwner

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 将 Compose 内容离屏渲染为 [Bitmap]，渲染在主线程（[Dispatchers.Main]）上进行。
 *
 * 宽高为**像素 Int**。ComposeView 以 INVISIBLE 子 View 挂到 Activity 的 `android.R.id.content` 下，
 * 测量、布局、绘制后再移除。
 */
object ComposeBitmapRenderer {

    /**
     * Single tag shared by every log call here, so one filter shows the whole render trace.
     */
    private const val LOG_TAG = "EvalSharePoster"

    /** 按固定像素宽高（EXACTLY）测量并绘制 */
    suspend fun render(
        context: Context,
        widthPx: Int,
        heightPx: Int,
        content: @Composable () -> Unit,
    ): Bitmap = withContext(Dispatchers.Main) {
        // Rejects a zero or negative size with IllegalArgumentException before any view is created
        // or attached, so nothing needs cleanup on this failure.
        require(widthPx > 0 && heightPx > 0) { "widthPx/heightPx must be > 0" }
        Log.d(LOG_TAG, "render: start exact size ${widthPx}x$heightPx")
        val composeView = createComposeView(context, widthPx, heightPx, content)
        // Attach comes before the try block: if it throws because there is no activity or content
        // root, the view was never added and there is nothing to detach.
        val withStack = attachOffscreenComposeView(composeView, context, widthPx, heightPx)
        try {
            // EXACTLY forces the measured size to the requested pixels whatever the content asks
            // for; for example, 1080 and 1920 give a 1080x1920 view and a bitmap of the same size.
            val wSpec = View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY)
            val hSpec = View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY)
            composeView.measure(wSpec, hSpec)
            composeView.layout(0, 0, widthPx, heightPx)
            Log.d(
                LOG_TAG,
                "render: measured=${composeView.measuredWidth}x${composeView.measuredHeight}",
            )
            // return@withContext leaves the lambda with the bitmap, and the finally block still
            // detaches the view afterwards.
            return@withContext drawToBitmap(composeView, widthPx, heightPx).also {
                Log.d(LOG_TAG, "render: done bitmap=${it.width}x${it.height}")
            }
        } finally {
            // Removing the view from the window disposes its composition through the strategy set
            // in createComposeView.
            detachOffscreenComposeView(withStack, composeView)
        }
    }

    /**
     * 高度自适应：**ComposeView 的 layoutParams 用 wrap_content**，
     * 在主线程 Handler 上连续 post 两次后再 measure+layout+draw。
     *
     * 先以 UNSPECIFIED 测量高度，若为 0 再以 AT_MOST [WRAP_HEIGHT_AT_MOST_PX] 测量；仍为 0 则以异常结束。
     */
    suspend fun renderWrapHeight(
        context: Context,
        widthPx: Int,
        content: @Composable () -> Unit,
    ): Bitmap = withContext(Dispatchers.Main) {
        // Only the width is checked here; the height comes from measurement, so it can't be
        // validated up front.
        require(widthPx > 0) { "widthPx must be > 0" }
        Log.d(LOG_TAG, "renderWrapHeight: start widthPx=$widthPx")
        val composeView = createComposeView(
            context, widthPx, ViewGroup.LayoutParams.WRAP_CONTENT, content,
        )
        val withStack =
            attachOffscreenComposeView(composeView, context, widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        try {
            // Bridges the Handler callback to the coroutine: the runnable resumes with either the
            // bitmap or an exception, and the caller suspends until then.
            suspendCancellableCoroutine { cont ->
                val mainHandler = Handler(Looper.getMainLooper())
                val run = Runnable {
                    try {
                        val wSpec = View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY)
                        // UNSPECIFIED height lets the content choose its own height at the exact
                        // width.
                        val h0 = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        composeView.measure(wSpec, h0)
                        var measuredH = composeView.measuredHeight
                        Log.d(
                            LOG_TAG,
                            "renderWrapHeight: after UNSPECIFIED measured=" +
                                "${composeView.measuredWidth}x$measuredH",
                        )
                        // Fallback pass for content that reports zero height when unbounded: the
                        // height is capped at WRAP_HEIGHT_AT_MOST_PX instead.
                        if (measuredH <= 0) {
                            val hi = View.MeasureSpec.makeMeasureSpec(
                                WRAP_HEIGHT_AT_MOST_PX,
                                View.MeasureSpec.AT_MOST,
                            )
                            composeView.measure(wSpec, hi)
                            measuredH = composeView.measuredHeight
                            Log.d(
                                LOG_TAG,
                                "renderWrapHeight: after AT_MOST measured=" +
                                    "${composeView.measuredWidth}x$measuredH",
                            )
                        }
                        // A zero height still remaining after both passes ends the coroutine with
                        // IllegalStateException, and the early return skips layout and the bitmap
                        // allocation.
                        if (measuredH <= 0) {
                            Log.e(LOG_TAG, "renderWrapHeight: height still 0, abort")
                            cont.resumeWithException(
                                IllegalStateException(
                                    "Compose offscreen measure height=0 (widthPx=$widthPx). " +
                                        "Composition may not have laid out yet.",
                                ),
                            )
                            return@Runnable
                        }
                        // The bitmap takes the measured height: width 1080 with measured height
                        // 2400 gives a 1080x2400 bitmap.
                        composeView.layout(0, 0, widthPx, measuredH)
                        val bmp = drawToBitmap(composeView, widthPx, measuredH)
                        Log.d(LOG_TAG, "renderWrapHeight: done bitmap=${bmp.width}x${bmp.height}")
                        cont.resume(bmp)
                    } catch (e: Throwable) {
                        Log.e(LOG_TAG, "renderWrapHeight: exception", e)
                        cont.resumeWithException(e)
                    }
                }
                // 第一次 post 只负责再 post 一次真正的测量任务
                val firstMainTask = Runnable { mainHandler.post(run) }
                // If the caller cancels while waiting, both queued runnables are removed, so a
                // pending measure does not touch a view that finally has already detached.
                cont.invokeOnCancellation {
                    mainHandler.removeCallbacks(firstMainTask)
                    mainHandler.removeCallbacks(run)
                }
                Log.d(LOG_TAG, "renderWrapHeight: schedule main-handler double-post")
                // The first task runs on a later looper turn and only queues the measuring task,
                // so measurement happens at least two message turns after attach and setContent.
                mainHandler.post(firstMainTask)
            }
        } finally {
            detachOffscreenComposeView(withStack, composeView)
        }
    }

    /**
     * Pixel cap used only by the AT_MOST fallback pass in renderWrapHeight.
     */
    private const val WRAP_HEIGHT_AT_MOST_PX = 16384

    /**
     * Walks the ContextWrapper chain and returns the first LifecycleOwner. It returns null when it
     * reaches a context that is neither an owner nor a wrapper, or a null base context.
     */
    private fun Context.findLifecycleOwner(): LifecycleOwner? {
        var current: Context? = this
        while (current != null) {
            when (current) {
                is LifecycleOwner -> return current
                is ContextWrapper -> current = current.baseContext
                else -> return null
            }
        }
        return null
    }

    /**
     * Same walk as above, but looks for an Activity; attachOffscreenComposeView cannot proceed
     * without one.
     */
    private fun Context.findActivity(): Activity? {
        var current: Context? = this
        while (current != null) {
            when (current) {
                is Activity -> return current
                is ContextWrapper -> current = current.baseContext
                else -> return null
            }
        }
        return null
    }

    /**
     * Calls the static ViewTreeLifecycleOwner.set(View, LifecycleOwner) through reflection. Any
     * failure is logged and returns false, and view creation continues anyway.
     */
    private fun View.setViewTreeLifecycleOwnerReflect(owner: LifecycleOwner): Boolean {
        return runCatching {
            val viewTreeLifecycleOwnerClass =
                Class.forName("androidx.lifecycle.ViewTreeLifecycleOwner")
            val set = viewTreeLifecycleOwnerClass.getMethod(
                "set",
                android.view.View::class.java,
                LifecycleOwner::class.java,
            )
            set.invoke(null, this, owner)
        }.onFailure { e ->
            Log.w(LOG_TAG, "ViewTreeLifecycleOwner.set reflect failed", e)
        }.isSuccess
    }

    /**
     * 顺序：
     * 1) 新建 ComposeView 2) 设 LayoutParams 3) 解析并设置 LifecycleOwner
     * 4) [ViewCompositionStrategy.DisposeOnDetachedFromWindow] 5) [setContent]。
     * 挂到 `R.id.content` 窗树交给调用方在返回 View 后执行 [attachOffscreenComposeView] 再测量。
     */
    private fun createComposeView(
        context: Context,
        layoutWidthPx: Int,
        layoutHeightPx: Int,
        content: @Composable () -> Unit,
    ): ComposeView {
        // These layout params are replaced when attach adds the view with its own FrameLayout
        // params.
        val composeView = ComposeView(context).apply {
            layoutParams = ViewGroup.LayoutParams(layoutWidthPx, layoutHeightPx)
        }
        // 沿 [context] 的 ContextWrapper 链查找 LifecycleOwner，并以反射设置到 View 树上。
        val lifecycleOwner = context.findLifecycleOwner()
        if (lifecycleOwner != null) {
            val reflectOk = composeView.setViewTreeLifecycleOwnerReflect(lifecycleOwner)
            Log.d(
                LOG_TAG,
                "createComposeView: LifecycleOwner=${lifecycleOwner.javaClass.simpleName}" +
                    " reflectOk=$reflectOk",
            )
        } else {
            Log.w(LOG_TAG, "createComposeView: no LifecycleOwner from context=${context.javaClass.name}")
        }
        // 从窗口移除时释放组合
        composeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindow,
        )
        // Sets content only; the composition starts once the view is attached to the window.
        composeView.setContent { content() }
        return composeView
    }

    /**
     * 将 [composeView] 以 INVISIBLE 子 View 加入 Activity 的 **`android.R.id.content`**。
     * [layoutWidthPx] 为 LayoutParams 的幅宽（px）；[layoutHeightLayoutParam] 可为像素值或 [ViewGroup.LayoutParams.WRAP_CONTENT]。
     * @return 该 content 根 ViewGroup，供 [detachOffscreenComposeView] 使用
     */
    private fun attachOffscreenComposeView(
        composeView: ComposeView,
        context: Context,
        layoutWidthPx: Int,
        layoutHeightLayoutParam: Int,
    ): ViewGroup {
        val activity = context.findActivity()
        if (activity == null) {
            throw IllegalStateException(
                "Compose 离屏渲染需要 Activity 与 android.R.id.content；" +
                    "当前 context=${context.javaClass.name}",
            )
        }
        // 只以 INVISIBLE 子节点形式挂在 content 根下；结束时 removeView 即可。
        val contentRoot = activity.findViewById<ViewGroup?>(android.R.id.content)
            ?: throw IllegalStateException(
                "Compose 离屏渲染需要 Activity 与 android.R.id.content；" +
                    "当前 context=${context.javaClass.name}",
            )
        // INVISIBLE keeps the view off screen while it stays in the window tree; its pixels reach
        // the bitmap only through the explicit draw in drawToBitmap.
        composeView.visibility = View.INVISIBLE
        val lp = FrameLayout.LayoutParams(layoutWidthPx, layoutHeightLayoutParam)
        // addView with explicit params replaces the ones set in createComposeView; the
        // WRAP_CONTENT height stays wrap here.
        contentRoot.addView(composeView, lp)
        Log.d(
            LOG_TAG,
            "attachOffscreen: w=$layoutWidthPx hParam=$layoutHeightLayoutParam",
        )
        return contentRoot
    }

    private fun detachOffscreenComposeView(root: ViewGroup, composeView: ComposeView) {
        // Identity check: if the view was already removed or has another parent, nothing happens,
        // so a second call does nothing.
        if (composeView.parent === root) {
            root.removeView(composeView)
            Log.d(LOG_TAG, "detachOffscreen: removed")
        }
    }

    private fun drawToBitmap(composeView: View, widthPx: Int, heightPx: Int): Bitmap {
        // Allocates a fresh bitmap on every call at 4 bytes per pixel, so 1080x1920 takes
        // 8,294,400 bytes; the caller owns the returned bitmap.
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Draws whatever the view last laid out, so it must follow measure and layout at the same
        // size.
        composeView.draw(canvas)
        return bitmap
    }
}

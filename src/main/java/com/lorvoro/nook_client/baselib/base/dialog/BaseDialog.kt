/*
 * Base for dialogs whose body is drawn with Compose. onCreate finds a LifecycleOwner in the
 * context chain and attaches it, plus its saved-state registry when it also provides one, to both
 * the decor view and a new ComposeView, then makes that view the content showing ComposeContent.
 * show() and showImmediate() do not display the dialog but hand it to DialogQueueManager;
 * showDirectly is the path that calls Dialog.show.
 */
package com.lorvoro.nook_client.baselib.base.dialog

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.lorvoro.nook_client.baselib.utils.DialogQueueManager

abstract class BaseDialog @JvmOverloads constructor(
    context: Context,
    themeResId: Int = 0
) : Dialog(context, themeResId) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = context
        val owner = findLifecycleOwner(ctx)
        val ssOwner = owner as? SavedStateRegistryOwner
        // Owners go on the decor view as well as the ComposeView; when no owner is found, both are
        // left without one.
        window?.decorView?.let { dv: View ->
            if (owner != null) setViewTreeLifecycleOwner(dv, owner)
            if (ssOwner != null) dv.setViewTreeSavedStateRegistryOwner(ssOwner)
        }
        val composeView = ComposeView(ctx).apply {
            // The composition is disposed when the view leaves the window, such as on dismiss.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            if (owner != null) setViewTreeLifecycleOwner(this, owner)
            if (ssOwner != null) setViewTreeSavedStateRegistryOwner(ssOwner)
            setContent { ComposeContent() }
        }
        setContentView(composeView)

    }

    @Composable
    protected abstract fun ComposeContent()

    /**
     * Calls the static ViewTreeLifecycleOwner.set(View, LifecycleOwner) through reflection; any
     * failure is only logged, leaving the view without an owner.
     */
    private fun setViewTreeLifecycleOwner(view: View, owner: LifecycleOwner) {
        try {
            val clazz = Class.forName("androidx.lifecycle.ViewTreeLifecycleOwner")
            val method = clazz.getDeclaredMethod(
                "set",
                View::class.java,
                LifecycleOwner::class.java
            )
            method.isAccessible = true
            method.invoke(null, view, owner)
        } catch (t: Throwable) {
            Log.w("BaseDialog", "ViewTreeLifecycleOwner.set failed", t)
        }
    }

    private fun findLifecycleOwner(context: Context): LifecycleOwner? {
        var c: Context? = context
        // Walks outward through base contexts, so an Activity wrapped in, say, a
        // ContextThemeWrapper is still found.
        while (c is ContextWrapper) {
            if (c is LifecycleOwner) return c
            c = (c as ContextWrapper).baseContext
        }
        return if (context is LifecycleOwner) context else null
    }

    override fun show() {
        // 统一入队由DialogQueueManager控制显示顺序
        DialogQueueManager.enqueue(this)
    }

    fun showImmediate() {
        // 插队到队首
        DialogQueueManager.enqueueHead(this)
    }

    internal fun showDirectly() {
        super.show()
    }
}

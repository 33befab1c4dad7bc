package com.lorvoro.nook_client.baselib.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import java.lang.ref.WeakReference

/**
 * Short toasts from any thread. The resumed activity is preferred as the toast's context; the
 * application context stands in while none is registered.
 */
object ToastUtils {
    private var appContext: Context? = null
    private var foreground: WeakReference<Context>? = null
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun registerForegroundContext(context: Context) {
        foreground = WeakReference(context)
    }

    fun unregisterForegroundContext(context: Context) {
        if (foreground?.get() === context) foreground = null
    }

    fun showShort(message: CharSequence?) {
        if (message.isNullOrBlank()) return
        val context = foreground?.get() ?: appContext ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            mainHandler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }
    }

    fun showShort(@StringRes resId: Int) {
        val context = foreground?.get() ?: appContext ?: return
        showShort(context.getString(resId))
    }
}

/** Same as [ToastUtils.showShort], for callers that hold no reference to it. */
fun showShortToast(message: CharSequence?) = ToastUtils.showShort(message)

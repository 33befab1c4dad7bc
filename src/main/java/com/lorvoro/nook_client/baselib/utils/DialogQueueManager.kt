package com.lorvoro.nook_client.baselib.utils

import android.os.Handler
import android.os.Looper
import com.lorvoro.nook_client.baselib.base.dialog.BaseDialog

/**
 * Shows queued [BaseDialog]s one at a time on the main thread: the next one opens when the
 * showing one is dismissed. Observers (the resumed activities) hear each show and dismiss.
 */
object DialogQueueManager {
    interface DialogStatusObserver {
        fun onDialogShow()
        fun onDialogDismiss()
    }

    private val queue = ArrayDeque<BaseDialog>()
    private val observers = LinkedHashSet<DialogStatusObserver>()
    private var showing: BaseDialog? = null
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun enqueue(dialog: BaseDialog) = onMain { queue.addLast(dialog); showNext() }

    fun enqueueHead(dialog: BaseDialog) = onMain { queue.addFirst(dialog); showNext() }

    fun registerObserver(observer: DialogStatusObserver) = onMain { observers += observer }

    fun unregisterObserver(observer: DialogStatusObserver) = onMain { observers -= observer }

    private fun showNext() {
        if (showing != null) return
        val next = queue.removeFirstOrNull() ?: return
        showing = next
        next.setOnDismissListener {
            showing = null
            observers.toList().forEach { it.onDialogDismiss() }
            showNext()
        }
        next.showDirectly()
        observers.toList().forEach { it.onDialogShow() }
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}

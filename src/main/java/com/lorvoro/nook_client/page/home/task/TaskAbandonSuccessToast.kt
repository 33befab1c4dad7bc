package com.lorvoro.nook_client.page.home.task

import android.content.Context
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import kotlinx.coroutines.flow.FlowCollector

private class TaskAbandonSuccessToast(
    private val pageContext: Context,
) : FlowCollector<Unit> {
    /**
     * Flow collector that, for every Unit it receives, shows a short toast with the task-abandon
     * success string, resolved through the page context.
     */
    override suspend fun emit(value: Unit) {
        ToastUtils.showShort(pageContext.getString(R.string.task_abandon_toast_success))
    }
}

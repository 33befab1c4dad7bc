/*
 * Flow collector that, for every Unit it receives, shows a short toast with the plan-delete
 * success string, resolved through the page context.
 */
package com.lorvoro.nook_client.page.home.task

import android.content.Context
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import kotlinx.coroutines.flow.FlowCollector

private class TaskPlanDeleteSuccessToast(
    private val pageContext: Context,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        ToastUtils.showShort(pageContext.getString(R.string.task_plan_delete_toast_success))
    }
}

package com.lorvoro.nook_client.page.home.task

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy

/**
 * Shows [TaskLongPressMenuOverlay] in the activity window, above everything else in the content
 * view (so it is not clipped by the list or dialogs of the task page). Only one menu is attached
 * at a time; [attach] replaces a previous one and [detach] removes it.
 */
object TaskLongPressMenuWindowOverlay {

    private var attachedView: ComposeView? = null

    fun attach(
        activity: Activity,
        anchor: TaskLongPressMenuAnchor,
        onDismiss: () -> Unit,
        onStartTime: () -> Unit,
        onEdit: () -> Unit,
        onReminder: () -> Unit,
        onDelete: () -> Unit,
    ) {
        detach()
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val view = ComposeView(activity).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                TaskLongPressMenuOverlay(
                    touchInWindow = anchor.touchInWindow,
                    onDismissRequest = onDismiss,
                    onStartTimeClick = onStartTime,
                    onEditClick = onEdit,
                    onReminderClick = onReminder,
                    onDeleteClick = onDelete,
                )
            }
        }
        root.addView(
            view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        attachedView = view
    }

    fun detach() {
        val view = attachedView ?: return
        attachedView = null
        (view.parent as? ViewGroup)?.removeView(view)
    }
}

package com.lorvoro.nook_client.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvoro.nook_client.R

/**
 * Yes/no confirmation in the [TitleContentDialog] style. With a [title] the [message] is the body;
 * without one the message itself is shown as the heading. Confirm runs only [onConfirm] (the caller
 * hides the dialog there); the cancel text, a tap outside and back call [onDismiss].
 */
@Composable
fun ConfirmDialog(
    visible: Boolean,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
    confirmText: String? = null,
    dismissText: String? = null,
) {
    TitleContentDialog(
        visible = visible,
        onDismissRequest = onDismiss,
        title = title ?: message,
        confirmText = confirmText ?: stringResource(R.string.common_dialog_confirm),
        dismissText = dismissText ?: stringResource(R.string.common_dialog_cancel),
        onConfirm = onConfirm,
        onDismissClick = onDismiss,
        dismissAfterConfirm = false,
    ) {
        if (title != null) {
            TitleContentDialogBodyText(message)
        }
    }
}

package com.lorvoro.nook_client.chatbot.container

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.TitleContentDialogBodyText

/**
 * 权限提示弹窗（麦克风）
 */
val micPermissionDialogContent: @Composable ColumnScope.() -> Unit = {
    TitleContentDialogBodyText(
        text = stringResource(R.string.permission_dialog_content_microphone),
    )
}

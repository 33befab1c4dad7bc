package com.lorvoro.nook_client.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.TitleContentDialogBodyText

/**
 * Microphone permission dialog body; its ColumnScope receiver means it can only run inside a
 * Column.
 */
private val microphoneContent: @Composable ColumnScope.() -> Unit = {
    TitleContentDialogBodyText(
        stringResource(R.string.permission_dialog_content_microphone)
    )
}

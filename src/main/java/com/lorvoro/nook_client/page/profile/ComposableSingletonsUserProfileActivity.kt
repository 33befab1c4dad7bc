/*
 * Holds one shared lambda that fills a dialog's `ColumnScope` body with the location permission
 * text, read from string resources when it is composed.
 */
package com.lorvoro.nook_client.page.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.TitleContentDialogBodyText

internal object ComposableSingletonsUserProfileActivity {
    // Body of the location permission dialog.
    val locationPermissionDialogContent: @Composable ColumnScope.() -> Unit = {
        TitleContentDialogBodyText(
            stringResource(R.string.permission_dialog_content_location)
        )
    }
}

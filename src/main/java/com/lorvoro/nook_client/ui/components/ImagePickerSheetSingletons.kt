/*
 * Holds fixed composable lambdas for the image picker sheet: a close icon and the body text for
 * the camera and gallery-read permission dialogs. Each lambda is a val of an object, so it is
 * created once and every caller reuses the same instance.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

internal object ImagePickerSheetSingletons {
    /**
     * Draws the close icon at 24 dp in the primary text colour, with a content description from a
     * string resource.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = stringResource(R.string.image_picker_close),
            modifier = Modifier.size(24.dp),
            tint = ColorPalette.textPrimary
        )
    }
    /**
     * The ColumnScope receiver means this lambda can only run inside a Column-based dialog body;
     * the gallery lambda below has the same shape.
     */
    val cameraPermissionContent: @Composable ColumnScope.() -> Unit = {
        TitleContentDialogBodyText(stringResource(R.string.permission_dialog_content_camera))
    }
    val galleryReadPermissionContent: @Composable ColumnScope.() -> Unit = {
        TitleContentDialogBodyText(stringResource(R.string.permission_dialog_content_gallery_read))
    }
}

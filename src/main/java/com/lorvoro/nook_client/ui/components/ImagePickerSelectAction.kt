/*
 * Handles a thumbnail tap. In single-select mode it reports the one uri and closes the picker.
 * Otherwise it toggles the uri in the shared list, capped at maxSelection, and reports a copy of
 * the list.
 */
package com.lorvoro.nook_client.ui.components

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Toggles selection (or selects immediately in single-select) for one gallery thumbnail.
 */
internal class ImagePickerSelectAction(
    private val singleSelect: Boolean,
    private val onImageSelected: (Uri) -> Unit,
    private val uri: Uri,
    private val onDismiss: () -> Unit,
    private val selectedUris: SnapshotStateList<Uri>,
    private val maxSelection: Int,
    private val onImagesSelected: ((List<Uri>) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        if (singleSelect) {
            onImageSelected(uri)
            onDismiss()
        } else {
            // With maxSelection 3 and three selected, tapping a new image leaves the list
            // unchanged.
            if (selectedUris.contains(uri)) selectedUris.remove(uri) else if (selectedUris.size < maxSelection) selectedUris.add(uri)
            // This also fires when an add was refused.
            onImagesSelected?.invoke(selectedUris.toList())
        }
    }
}

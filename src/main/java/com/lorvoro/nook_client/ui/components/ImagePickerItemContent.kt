/*
 * Draws one square, clickable gallery thumbnail for a grid cell. It looks up the item at the
 * cell's index as a Uri and marks it selected if the shared selectedUris list contains it. A click
 * runs an ImagePickerSelectAction that changes that same list, so each thumbnail's highlight
 * follows the current selection.
 */
package com.lorvoro.nook_client.ui.components

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

/**
 * Composable that renders one gallery thumbnail inside the image picker grid.
 */
class ImagePickerItemContent(
    private val items: List<Any?>,
    private val selectedUris: SnapshotStateList<Uri>,
    private val singleSelect: Boolean,
    private val onImageSelected: (Uri) -> Unit,
    private val onDismiss: () -> Unit,
    private val maxSelection: Int,
    private val onImagesSelected: ((List<Uri>) -> Unit)?,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Every item must be a Uri; any other type makes this cast throw.
        val uri = items[index] as Uri
        // Reading the snapshot list during composition subscribes this cell, so a toggle redraws
        // its highlight.
        val isSelected = uri in selectedUris
        val modifier =
            Modifier
                .aspectRatio(1f)
                .clickable(
                    onClick =
                        remember(singleSelect, onImageSelected, uri, onDismiss, maxSelection, onImagesSelected) {
                            // The action is reused across recompositions and rebuilt only when a
                            // keyed value changes; selectedUris is passed by reference, so the
                            // action always sees the list's current contents.
                            ImagePickerSelectAction(
                                singleSelect,
                                onImageSelected,
                                uri,
                                onDismiss,
                                selectedUris,
                                maxSelection,
                                onImagesSelected,
                            )
                        },
                )
        GalleryThumbnail(uri = uri, isSelected = isSelected, modifier = modifier)
    }
}

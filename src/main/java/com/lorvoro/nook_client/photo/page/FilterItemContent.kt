/*
 * Draws one button per filter in a lazy list, and clicking a button makes that filter the shared
 * current selection.
 */
package com.lorvoro.nook_client.photo.page

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorvoro.nook_client.photo.renderer.BaseCameraFilter

class FilterItemContent(private val items: List<BaseCameraFilter>, private val currentBaseFilter: MutableState<BaseCameraFilter>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside the list's bounds, or the lookup throws.
        val filter = items[index]
        Button(
            onClick = remember(filter) {
                {
                    currentBaseFilter.value = filter
                }
            },
        ) {
            Text(text = filter.name)
        }
    }
}

/*
 * Holds a suspend body that passes the filter currently selected in a shared Compose state to the
 * update callback each time it runs.
 */
package com.lorvoro.nook_client.photo.page

import androidx.compose.runtime.MutableState

import com.lorvoro.nook_client.photo.renderer.BaseCameraFilter

import kotlinx.coroutines.CoroutineScope

internal class UpdateFilterEffect(private val onUpdateFilter: (BaseCameraFilter) -> Unit, private val currentBaseFilter: MutableState<BaseCameraFilter>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // FilterItemContent writes this same state when a filter button is clicked.
        onUpdateFilter(currentBaseFilter.value)
    }
}

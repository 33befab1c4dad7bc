/*
 * Maps a list index to a key by applying the supplied key function to the filter at that index.
 */
package com.lorvoro.nook_client.photo.page

import com.lorvoro.nook_client.photo.renderer.BaseCameraFilter

class FilterItemKey(private val key: (BaseCameraFilter) -> Any, private val items: List<BaseCameraFilter>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

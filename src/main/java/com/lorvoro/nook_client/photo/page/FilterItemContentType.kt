/*
 * Maps a list index to a content type by passing the filter at that index to the supplied
 * function.
 */
package com.lorvoro.nook_client.photo.page

import com.lorvoro.nook_client.photo.renderer.BaseCameraFilter

class FilterItemContentType(private val contentType: (BaseCameraFilter) -> Any?, private val items: List<BaseCameraFilter>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

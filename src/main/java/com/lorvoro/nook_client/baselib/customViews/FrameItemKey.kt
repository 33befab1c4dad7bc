/*
 * Builds a lazy-list item key by passing an index and its bitmap to the key function.
 */
package com.lorvoro.nook_client.baselib.customViews

import android.graphics.Bitmap

class FrameItemKey(
    private val key: (Int, Bitmap?) -> Any,
    private val items: List<Bitmap?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}

package com.lorvoro.nook_client.baselib.customViews

import android.graphics.Bitmap

class FrameItemContentType(
    private val items: List<Bitmap?>
) : (Int) -> Any? {

    // All frame items share the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}

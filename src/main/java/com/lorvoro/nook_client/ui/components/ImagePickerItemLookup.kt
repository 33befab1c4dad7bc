package com.lorvoro.nook_client.ui.components

/**
 * Reads the item at a given index and reports no content type for it.
 */
class ImagePickerItemLookup(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here; every item's content type is null.
        items[index]
        return null
    }
}

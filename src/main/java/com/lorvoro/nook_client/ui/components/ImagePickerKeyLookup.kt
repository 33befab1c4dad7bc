package com.lorvoro.nook_client.ui.components

/**
 * Returns [key] for a given index.
 */
class ImagePickerKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws; key receives both index and item.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

package com.lorvoro.nook_client.page.favorites

/**
 * Every index yields null, so items are never told apart by content type.
 */
private class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only for its index check; no content type is given.
        items[index]
        return null
    }
}

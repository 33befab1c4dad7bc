/*
 * Adapts a key function that takes an index and an item into a lookup by index alone over items.
 */
package com.lorvoro.nook_client.page.favorites

private class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

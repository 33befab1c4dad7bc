/*
 * Adapts a two-argument key function to an index-only one by looking up the entry at that index in
 * items and passing both to key.
 */
package com.lorvoro.nook_client.history

class HistoryReviewItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

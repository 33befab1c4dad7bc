/*
 * Lazy-list content-type function that reads the entry at the index, throwing if the index is out
 * of range, and always returns null.
 */
package com.lorvoro.nook_client.history

class HistoryReviewItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

/*
 * Indexes items, which throws when the index is out of range, then returns a null content type.
 */
package com.lorvoro.nook_client.square

internal class FeedPostContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

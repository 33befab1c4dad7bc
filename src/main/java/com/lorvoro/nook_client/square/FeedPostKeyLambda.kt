/*
 * Produces an item key by calling key with the index and its item.
 */
package com.lorvoro.nook_client.square

private class FeedPostKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

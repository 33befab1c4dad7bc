/*
 * Maps an index to the key of items[index]; bad indexes throw.
 */
package com.lorvoro.nook_client.ui.components

private class ItemKeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

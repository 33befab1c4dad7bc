/*
 * Turns an index into the key of its item; bad indices throw.
 */
package com.lorvoro.nook_client.page.home.task

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

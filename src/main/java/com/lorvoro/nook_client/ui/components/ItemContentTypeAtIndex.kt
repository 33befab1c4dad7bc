/*
 * Maps an index to the content type of items[index] via contentType.
 */
package com.lorvoro.nook_client.ui.components

private class ItemContentTypeAtIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

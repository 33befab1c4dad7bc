/*
 * Turns a line-based contentType function into an index lookup over items.
 */
package com.lorvoro.nook_client.debug

class LogViewerItemContentType(
    val contentType: (String) -> Any?,
    val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

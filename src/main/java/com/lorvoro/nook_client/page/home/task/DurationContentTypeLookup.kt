package com.lorvoro.nook_client.page.home.task

// Resolves the content type of the item at the given index.
private class DurationContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws before contentType runs; null passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

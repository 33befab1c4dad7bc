/*
 * Turns a line-based key function into an index lookup over items.
 */
package com.lorvoro.nook_client.debug

/** 按索引取出日志行，交给 key 函数计算列表项的 key */
class LogViewerItemKey(
    val key: (String) -> Any?,
    val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

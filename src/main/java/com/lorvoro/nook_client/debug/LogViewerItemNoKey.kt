package com.lorvoro.nook_client.debug

/** LazyListScope.items 默认的 contentType lambda，始终返回 null */
object LogViewerItemNoKey : (Any?) -> Any? {
    /**
     * A null content type puts every row in one shared reuse pool.
     */
    override fun invoke(input: Any?): Any? = null
}

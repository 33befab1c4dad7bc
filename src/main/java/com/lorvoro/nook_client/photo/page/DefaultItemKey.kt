/*
 * Function object that ignores its argument and always returns null as the key.
 */
package com.lorvoro.nook_client.photo.page

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}

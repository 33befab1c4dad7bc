/*
 * A key function that returns null for every item, so no explicit key is given.
 */
package com.lorvoro.nook_client.page.evaluation

private object EvaluationPageDefaultItemKey : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

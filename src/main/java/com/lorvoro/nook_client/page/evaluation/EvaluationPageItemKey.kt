/*
 * Turns a per-item String key function into an index-based one by applying key to items[index].
 */
package com.lorvoro.nook_client.page.evaluation

private class EvaluationPageItemKey(
    private val key: (EvaluationItem) -> String,
    private val items: List<EvaluationItem>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

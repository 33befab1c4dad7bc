/*
 * Turns a per-item contentType function into an index-based one by passing items[index] to it; a
 * null result means no content type.
 */
package com.lorvoro.nook_client.page.evaluation

private class EvaluationPageItemContentType(
    private val contentType: (EvaluationItem) -> String?,
    private val items: List<EvaluationItem>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

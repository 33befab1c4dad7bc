/*
 * Renders one lazy-list row by looking up the item at the given index and showing it as an
 * EvaluationItemCard. Clicking the card logs the questionnaire id and title, then passes the item
 * to onItemClick.
 */
package com.lorvoro.nook_client.page.evaluation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorvoro.nook_client.baselib.utils.LogUtil

private class EvaluationPageItemContent(
    private val items: List<EvaluationItem>,
    private val onItemClick: (EvaluationItem) -> Unit
) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, or this lookup throws.
        val item = items[index]
        // The click lambda is remembered on item and onItemClick, so recompositions reuse it until
        // one of them changes.
        EvaluationItemCard(
            item = item,
            onClick = remember(item, onItemClick) {
                {
                    LogUtil.d("EvaluationList", "click questionnaire id=${item.id}, title=${item.title}")
                    onItemClick(item)
                }
            }
        )
    }

}

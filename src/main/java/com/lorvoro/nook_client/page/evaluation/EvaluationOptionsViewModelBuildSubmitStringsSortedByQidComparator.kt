/*
 * Orders values by the first Int of each Pair, using compareValues.
 */
package com.lorvoro.nook_client.page.evaluation

import java.util.Comparator
import kotlin.comparisons.compareValues

private class EvaluationOptionsViewModelBuildSubmitStringsSortedByQidComparator<T> : Comparator<T> {
    /**
     * Each argument must be a Pair whose first element is an Int, or the cast fails at compare
     * time.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<Int, *>).first, (b as Pair<Int, *>).first)
}

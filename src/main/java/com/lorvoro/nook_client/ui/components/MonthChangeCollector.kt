/*
 * Turns each emitted month offset into a YearMonth counted from minMonth and passes it to the
 * callback currently held in the State.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.runtime.State
import java.time.YearMonth
import kotlinx.coroutines.flow.FlowCollector

private class MonthChangeCollector(
    private val onMonthChangeCurrent: State<(YearMonth) -> Unit>,
    private val minMonth: YearMonth
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onMonthChangeCurrent.value.invoke(minMonth.plusMonths(value.toLong()))
    }
}

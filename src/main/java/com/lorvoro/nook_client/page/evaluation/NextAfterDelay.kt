/*
 * Pauses 450 ms, then advances or submits through the view model.
 */
package com.lorvoro.nook_client.page.evaluation

import kotlinx.coroutines.delay

internal suspend fun nextAfterDelay(vm: EvaluationOptionsViewModel) {
    delay(450L)
    vm.nextOrSubmit()
}

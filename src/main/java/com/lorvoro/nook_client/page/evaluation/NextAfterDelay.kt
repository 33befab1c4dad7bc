package com.lorvoro.nook_client.page.evaluation

import kotlinx.coroutines.delay

private suspend fun nextAfterDelay(vm: EvaluationOptionsViewModel) {
    // Cancelling the calling coroutine during this wait skips nextOrSubmit.
    delay(450L)
    vm.nextOrSubmit()
}

package com.lorvoro.nook_client.page.home.task

/**
 * Shared callback that does nothing when invoked.
 */
private object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}

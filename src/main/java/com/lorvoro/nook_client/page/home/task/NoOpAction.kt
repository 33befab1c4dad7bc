/*
 * A shared callback that does nothing, for slots requiring an action.
 */
package com.lorvoro.nook_client.page.home.task

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}

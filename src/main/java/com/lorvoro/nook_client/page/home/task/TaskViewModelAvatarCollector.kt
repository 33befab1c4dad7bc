/*
 * Each Unit it collects makes the task view model refresh its avatar, passing false.
 */
package com.lorvoro.nook_client.page.home.task

import kotlinx.coroutines.flow.FlowCollector

internal class TaskViewModelAvatarCollector(private val viewModel: TaskViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.refreshAvatar(false)
    }
}

/*
 * Closes both the task quick-create menu and its input through the home view model when the
 * current tab is not the task tab.
 */
package com.lorvoro.nook_client.main

import com.lorvoro.nook_client.page.home.HomeViewModel

internal suspend fun hideQuickCreateInputIfNotTaskTab(
    onTaskTab: Boolean,
    homeViewModel: HomeViewModel,
) {
    if (!onTaskTab) {
        homeViewModel.setShowTaskQuickCreateMenu(false)
        homeViewModel.setShowTaskQuickCreateInput(false)
    }
}

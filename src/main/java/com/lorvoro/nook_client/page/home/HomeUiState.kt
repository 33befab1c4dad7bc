/*
 * Holds the selected home tab and the visibility of the quick-create menu and input.
 */
package com.lorvoro.nook_client.page.home

data class HomeUiState(
    val selectedTab: HomeTab = HomeTab.TASK,
    val showTaskQuickCreateMenu: Boolean = false,
    val showTaskQuickCreateInput: Boolean = false,
)

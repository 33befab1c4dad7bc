/*
 * Keeps the home screen's UI state in a StateFlow that the UI observes and that only the methods
 * below change, each through an atomic update of a copy. Tab selection and the task quick-create
 * menu and input flags interact: moving to any tab other than TASK hides both.
 */
package com.lorvoro.nook_client.page.home

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class HomeViewModel(
    initialSelectedTab: HomeTab = HomeTab.TASK,
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState(selectedTab = initialSelectedTab))
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    fun selectTab(tab: HomeTab) {
        _uiState.update { state ->
            state.copy(
                selectedTab = tab,
                showTaskQuickCreateMenu = if (tab == HomeTab.TASK) state.showTaskQuickCreateMenu else false,
                showTaskQuickCreateInput = if (tab == HomeTab.TASK) state.showTaskQuickCreateInput else false,
            )
        }
    }

    fun setSelectedTabIndex(index: Int) {
        selectTab(HomeTab.fromIndex(index))
    }

    fun setShowTaskQuickCreateMenu(show: Boolean) {
        _uiState.update { it.copy(showTaskQuickCreateMenu = show) }
    }

    fun setShowTaskQuickCreateInput(show: Boolean) {
        _uiState.update { it.copy(showTaskQuickCreateInput = show) }
    }

    /**
     * If the menu was open, closing it leaves the input flag as it was; if it was closed, opening
     * it also hides the input, so menu=false,input=true becomes menu=true,input=false.
     */
    fun toggleTaskQuickCreateMenu() {
        _uiState.update { state ->
            state.copy(
                showTaskQuickCreateMenu = !state.showTaskQuickCreateMenu,
                showTaskQuickCreateInput = if (state.showTaskQuickCreateMenu) state.showTaskQuickCreateInput else false,
            )
        }
    }
}

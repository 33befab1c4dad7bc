/*
 * Home screen tabs, each with its position and label string resource.
 */
package com.lorvoro.nook_client.page.home

import com.lorvoro.nook_client.R

enum class HomeTab(val index: Int, val labelResId: Int) {
    TASK(0, R.string.home_v2_tab_task),
    NOOK(1, R.string.home_v2_tab_nook);

    companion object {
        /**
         * Any unmatched index, e.g. 5, falls back to TASK.
         */
        fun fromIndex(index: Int): HomeTab {
            return entries.firstOrNull { it.index == index } ?: TASK
        }
    }
}

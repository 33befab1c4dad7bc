/*
 * Suspends for 300 ms, then sets the flag so the gender sheet shows.
 */
package com.lorvoro.nook_client.onboarding

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

private suspend fun showGenderSheetAfterDelay(showGenderSheet: MutableState<Boolean>) {
    delay(300L)
    showGenderSheet.value = true
}

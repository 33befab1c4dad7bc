/*
 * Stamps the birthplace sheet's show time in milliseconds while it is shown and clears the stamp
 * to null otherwise, so it follows visibility.
 */
package com.lorvoro.nook_client.onboarding

import androidx.compose.runtime.MutableState

/** 展示时记录时间，隐藏时清空。 */
private fun updateBirthplaceSheetShownAt(
    showBirthplaceSheet: MutableState<Boolean>,
    birthplaceSheetShownAtMillis: MutableState<Long?>,
) {
    if (isBirthplaceSheetShown(showBirthplaceSheet)) {
        setBirthplaceSheetShownAtMillis(birthplaceSheetShownAtMillis, System.currentTimeMillis())
    } else {
        setBirthplaceSheetShownAtMillis(birthplaceSheetShownAtMillis, null)
    }
}

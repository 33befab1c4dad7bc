package com.lorvoro.nook_client.onboarding

import androidx.compose.runtime.MutableState

/*
 * Small writers and readers for the onboarding sheet and overlay states, used by the profile
 * update helpers (updateGenderProfile, updateBirthdayProfile, updateBirthplaceSheetShownAt). Each
 * one only reads or writes the given state's value.
 */

internal fun setGenderValueNow(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

internal fun setHasGenderNow(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

internal fun setGenderSheetOpenScheduled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowGenderSheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setBirthdaySheetOpenScheduled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setBirthdayValueNow(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setHasBirthdayNow(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

internal fun setShowBirthdaySheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setTransitioningOverlayMs(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

internal fun setOverlayPosMs(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun isBirthplaceSheetShown(showBirthplaceSheet: MutableState<Boolean>): Boolean =
    showBirthplaceSheet.value

internal fun setBirthplaceSheetShownAtMillis(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

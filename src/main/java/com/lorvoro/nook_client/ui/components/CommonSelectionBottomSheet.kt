package com.lorvoro.nook_client.ui.components

import androidx.compose.runtime.Composable

/**
 * Single-column selection sheet built on [MultiColumnPickerBottomSheet]. [selectedIndex] is the
 * row shown first; confirming reports the option text at the chosen row. With no options the
 * [placeholder] is shown as the subtitle and confirming reports nothing.
 */
@Composable
fun CommonSelectionBottomSheet(
    isVisible: Boolean,
    title: String,
    options: List<String>,
    selectedIndex: Int,
    confirmText: String? = null,
    placeholder: String? = null,
    onCancelButtonClick: () -> Unit,
    onConfirmButtonClick: (String) -> Unit,
) {
    MultiColumnPickerBottomSheet(
        visible = isVisible,
        title = title,
        columns = listOf(options),
        initialSelection = listOf(selectedIndex),
        subtitleText = if (options.isEmpty()) placeholder else null,
        confirmButtonLabel = confirmText,
        onDismiss = onCancelButtonClick,
        onConfirm = { indices ->
            val option = options.getOrNull(indices.firstOrNull() ?: return@MultiColumnPickerBottomSheet)
            if (option != null) onConfirmButtonClick(option)
        },
    )
}

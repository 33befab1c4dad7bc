/*
 * Shows a modal bottom sheet for editing a single line of text, with a clear button, a character
 * counter, helper text and a save button. The public entry point draws nothing while hidden. When
 * shown, it creates a sheet state that opens straight to fully expanded and moves focus into the
 * text field once expansion is reached, then hands the remaining parameters to the private content
 * composable. The content keeps its own copy of the text, caps typed input at maxLength and trims
 * it for the counter, the length check and the value handed to onConfirm. Both the close and save
 * paths force focus away before calling the caller's callback.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/**
 * minLength and maxLength are checked against the trimmed text. The defaults of 0 and
 * Int.MAX_VALUE put no bound on it, so an empty value can then be saved.
 */
@Suppress("LongParameterList")
@Composable
fun CommonInputBottomSheet(
    visible: Boolean,
    title: String,
    initialText: String,
    placeholder: String,
    helperText: String,
    minLength: Int = 0,
    maxLength: Int = Int.MAX_VALUE,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Returning before anything is remembered means hiding the sheet drops its sheet state and
    // focus requester. Each time it is shown again, it starts collapsed and unfocused.
    if (!visible) return

    // Skipping the partially expanded stop lets the sheet settle directly on Expanded, which is
    // the value the focus effect waits for.
    val sheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
        )
    val focusRequester = remember { FocusRequester() }

    // The effect restarts each time currentValue changes, so focus is requested only after the
    // sheet has finished expanding and the text field is in place to receive it.
    LaunchedEffect(sheetState.currentValue) {
        if (sheetState.currentValue == SheetValue.Expanded) {
            focusRequester.requestFocus()
        }
    }

    // The scrim is black at 32% alpha, and dismiss requests go straight to the caller's onDismiss.
    ProfileFloatingSheetModal(
        sheetState = sheetState,
        onDismissRequest = onDismiss,
        sheetGesturesEnabled = true,
        scrimColor = Color.Black.copy(alpha = 0.32f),
    ) {
        CommonInputSheetContent(
            title = title,
            initialText = initialText,
            placeholder = placeholder,
            helperText = helperText,
            minLength = minLength,
            maxLength = maxLength,
            focusRequester = focusRequester,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
        )
    }
}

/**
 * Renders the content inside a white box with 36dp rounded top corners, using nickname strings and
 * a 2 to 20 length range with no-op callbacks.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun CommonInputSheetContentPreview() {
    val focusRequester = remember { FocusRequester() }
    NookclientTheme {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(),
        ) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(topStart = 36.dp, topEnd = 36.dp))
                        .background(Color.White),
            ) {
                CommonInputSheetContent(
                    title = stringResource(R.string.profile_edit_nickname_title),
                    initialText = "小小一团",
                    placeholder = stringResource(R.string.profile_field_name),
                    helperText = stringResource(R.string.profile_edit_nickname_helper),
                    minLength = 2,
                    maxLength = 20,
                    focusRequester = focusRequester,
                    onDismiss = {},
                    onConfirm = {},
                )
            }
        }
    }
}

@Composable
private fun CommonInputSheetContent(
    title: String,
    initialText: String,
    placeholder: String,
    helperText: String,
    minLength: Int,
    maxLength: Int,
    focusRequester: FocusRequester,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val saveText = stringResource(R.string.common_save)
    val focusManager = LocalFocusManager.current
    // Keying remember on initialText keeps edits across recompositions but resets the field
    // whenever the caller passes a different initial value.
    var inputText by remember(initialText) { mutableStateOf(initialText) }
    // One trimmed value drives the counter, the enable check and the confirmed result, so leading
    // and trailing spaces never count. For example, "  ab " has a trimmed length of 2.
    val trimmed = inputText.trim()
    // With minLength 2 and maxLength 20, "a" disables save and "ab" enables it. A minLength above
    // maxLength would keep save disabled for every input.
    val isConfirmEnabled =
        trimmed.length >= minLength && trimmed.length <= maxLength

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = 0.dp,
                    end = 16.dp,
                    bottom = 24.dp,
                ),
    ) {
        // Focus is forcibly cleared before onDismiss so the keyboard does not remain open as the
        // sheet closes.
        ProfileTextInputSheetChromeHeader(title = title) {
            focusManager.clearFocus(force = true)
            onDismiss()
        }

        Spacer(modifier = Modifier.height(18.dp))

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(ColorPalette.inputPopupFieldBackground)
                    .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicTextField(
                value = inputText,
                onValueChange = { newValue ->
                    inputText = if (newValue.length > maxLength) newValue.take(maxLength) else newValue
                },
                modifier =
                    Modifier
                        .weight(1f)
                        .focusRequester(focusRequester),
                textStyle =
                    TextStyle(
                        color = ColorPalette.profileTextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                singleLine = true,
                cursorBrush = SolidColor(ColorPalette.theme),
                decorationBox = { innerTextField ->
                    if (inputText.isBlank()) {
                        Text(
                            text = placeholder,
                            color = ColorPalette.profileTextPlaceholder,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    innerTextField()
                },
            )

            // The clear button appears only for non-blank text. Tapping it sets the text to empty
            // without touching initialText, so the remember key is unchanged and the empty value
            // stays.
            if (inputText.isNotBlank()) {
                Spacer(modifier = Modifier.width(8.dp))
                Box(
                    modifier =
                        Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(ColorPalette.inputPopupClearBackground)
                            .clickable { inputText = "" },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = ColorPalette.white,
                    )
                }
            }

            Spacer(modifier = Modifier.width(8.dp))
            // The counter shows the trimmed length rather than the raw one, so "ab  " displays 2.
            Text(
                text = "${trimmed.length}",
                style =
                    MaterialTheme.typography.bodySmall.copy(
                        color = ColorPalette.profileTextPrimary.copy(alpha = 0.2f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    ),
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = helperText,
            style =
                MaterialTheme.typography.bodySmall.copy(
                    color = ColorPalette.neutralA6A6A6,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                ),
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Save is enabled only when the trimmed length is within range, and onConfirm receives the
        // trimmed text, not what is shown in the field.
        ProfileTextInputSheetChromeSaveButton(
            label = saveText,
            canSave = isConfirmEnabled,
            onClick = {
                focusManager.clearFocus(force = true)
                onConfirm(trimmed)
            },
        )
    }
}

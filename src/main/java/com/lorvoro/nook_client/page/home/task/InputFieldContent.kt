/*
 * Draws a single-line text field inside an enclosing constraint layout, bound to the given
 * reference, focus requester and interaction source so the caller can place it, focus it and watch
 * its touches. Edits go out through onTextChange while the shown value comes from text, so the
 * caller must feed each change back into text for typing to appear. The decoration is built from
 * textValue, the placeholder and the same text style as the field, and wraps the inner field.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.lorvoro.nook_client.ui.theme.ColorPalette

internal class InputFieldContent(
    private val constraintLayoutScope: ConstraintLayoutScope,
    private val inputFieldRef: ConstrainedLayoutReference,
    private val focusRequester: FocusRequester,
    private val text: TextFieldValue,
    private val onTextChange: (TextFieldValue) -> Unit,
    private val inputTextStyle: TextStyle,
    private val interactionSource: MutableInteractionSource,
    private val textValue: String,
    private val placeholder: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // apply exposes constrainAs, which works only inside a ConstraintLayoutScope, and
        // inputFieldLayoutConstraints supplies the placement rules.
        constraintLayoutScope.apply {
            // singleLine with maxLines 1 keeps input to one line, and heightIn sets a 54dp floor,
            // so the field may grow taller but never shorter.
            BasicTextField(
                value = text,
                onValueChange = onTextChange,
                modifier =
                    Modifier
                        .constrainAs(inputFieldRef) { inputFieldLayoutConstraints() }
                        .heightIn(min = 54.dp)
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                enabled = true,
                readOnly = false,
                textStyle = inputTextStyle,
                keyboardOptions = KeyboardOptions.Default,
                keyboardActions = KeyboardActions.Default,
                singleLine = true,
                maxLines = 1,
                visualTransformation = VisualTransformation.None,
                interactionSource = interactionSource,
                cursorBrush = SolidColor(ColorPalette.taskQuickCreateInputAccent),
                decorationBox = inputFieldDecoration(textValue, onTextChange, placeholder, inputTextStyle),
            )
        }
    }
}

/*
 * A numeric PIN entry composable. A BasicTextField holds the real text but draws it and its cursor
 * in transparent colour, while its decorationBox draws one digit and one underline per slot. Each
 * edit is filtered to digits, capped at slotCount and passed to onValueChange. onComplete fires
 * when the filtered text fills every slot. The caller owns value, and two LaunchedEffects request
 * focus: once on entry, and again whenever value becomes empty.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.ui.theme.ColorPalette

import kotlinx.coroutines.delay

/**
 * 숫자 PIN 입력.
 *
 * 입력 텍스트와 커서는 투명하게 두고, slot 마다 숫자와 밑줄을 직접 그린다.
 */
@Composable
fun TeenModePinInput(
    value: String,
    onValueChange: (String) -> Unit,
    onComplete: (String) -> Unit,
    modifier: Modifier = Modifier,
    slotCount: Int = 4,
    slotSpacing: Dp = 24.dp,
    underlineWidth: Dp = 34.dp,
) {
    // Remembered so the same requester survives recomposition, and it is attached to the field
    // below through the focusRequester modifier.
    val focusRequester = remember { FocusRequester() }

    // 등장 직후 짧은 지연 뒤 자동 포커스.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this effect runs once when the composable enters composition, not on each
        // recomposition.
        delay(300)
        focusRequester.requestFocus()
    }

    // value 가 비면 재포커스
    LaunchedEffect(value) {
        // Keyed on value, so the effect restarts on every change, and a newer change cancels a
        // pending delay. Only an empty value, such as after the caller clears the PIN, triggers
        // refocus.
        if (value.isEmpty()) {
            delay(50)
            focusRequester.requestFocus()
        }
    }

    // Pasting "12a345" with four slots reports "1234" and then calls onComplete("1234"). Typing a
    // letter filters back to the current value, so nothing is reported.
    BasicTextField(
        value = value,
        onValueChange = { raw ->
            // 숫자만 추출 + 상한
            val filtered = raw.filter { it.isDigit() }.take(slotCount)
            if (filtered == value) return@BasicTextField // 변경 없으면 무시
            onValueChange(filtered)
            if (filtered.length == slotCount) onComplete(filtered)
        },
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(focusRequester),
        readOnly = false,
        textStyle = TextStyle(
            color = Color.Transparent,
            fontSize = 24.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        ),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done,
        ),
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(slotSpacing, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Slot i shows value[i], or nothing past the end of value. With value "12" and
                // four slots, slots 0 and 1 show digits and slot 2's underline takes the theme
                // colour as the next slot to fill. A full value matches no index, so no underline
                // is highlighted.
                repeat(slotCount) { i ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = value.getOrNull(i)?.toString() ?: "",
                            color = ColorPalette.neutralNearBlack,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(8.dp))
                        Box(
                            modifier = Modifier
                                .width(underlineWidth)
                                .height(2.dp)
                                .background(
                                    if (i == value.length) ColorPalette.theme
                                    else ColorPalette.neutralNearBlack
                                )
                        )
                    }
                }
            }
        },
    )
}

/*
 * Renders a multiline free-text answer as a white rounded card with a border, a soft drop shadow
 * and a placeholder. The caller owns the text: value is what is shown, and each edit only goes out
 * through onValueChange, so the field changes only when the caller passes the new value back in.
 * The card grows with its content from a fixed minimum up to a ceiling derived from
 * parentMaxHeight, then scrolls inside. The shadow comes from softShadow.
 */
package com.lorvoro.nook_client.onboarding.newflow.ui.survey

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val BORDER           = Color(0xFF383838)
private val TEXT_PRIMARY     = Color(0xFF000000)
private val TEXT_SECONDARY   = Color(0xFF6B6B6B)
private val CARET_COLOR      = Color(0xFF007AFF)
private val SHADOW_INPUT     = Color(0x33E3A99A)
private val FONT_SIZE        = 13.sp
private val LINE_HEIGHT      = 20.sp
private val VERTICAL_PADDING = 24.dp
private val HORIZONTAL_PADDING = 20.dp
private val MIN_HEIGHT       = 68.dp

/**
 * This style is used for both the typed text and the placeholder, so both sit on the same lines.
 * Font padding is removed, and each 20sp line keeps its full height with the glyphs centred in it.
 */
private val centeredTextStyle = TextStyle(
    fontSize      = FONT_SIZE,
    fontWeight    = FontWeight.Light,
    lineHeight    = LINE_HEIGHT,
    letterSpacing = 0.35.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim      = LineHeightStyle.Trim.None
    )
)

/**
 * The ceiling is parentMaxHeight minus 328dp, with a floor of 80dp. For example, 500dp gives a
 * 172dp ceiling, while 300dp gives −28dp, which is raised to 80dp.
 */
@Composable
fun FreeInputBody(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    parentMaxHeight: Dp,
    modifier: Modifier = Modifier
) {
    // 부모 최대 높이에서 고정 영역(64 + 120 + 144)을 뺀 값이 카드 가용 높이, 최소 80
    val calculatedMaxHeight = (parentMaxHeight - 64.dp - 120.dp - 144.dp).coerceAtLeast(80.dp)

    // The order of these modifiers matters. The outer 24dp padding comes first, so the shadow is
    // drawn inside it. The shadow is drawn before the white fill, so it shows only around the
    // card. The inner padding comes last, so the text sits 20dp and 24dp inside the border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            // 좌우 패딩 24 고정
            .padding(horizontal = 24.dp)
            // 최소 높이 68 보장, 컨텐츠가 길어지면 계산된 한계치까지만 확장되도록 강제
            .heightIn(min = MIN_HEIGHT, max = calculatedMaxHeight)
            .softShadow(
                color        = SHADOW_INPUT,
                offsetY      = 6.dp,
                blurRadius   = 12.dp,
                cornerRadius = 24.dp
            )
            .background(Color.White, RoundedCornerShape(24.dp))
            .border(
                width = 1.5.dp,
                color = BORDER,
                shape = RoundedCornerShape(24.dp)
            )
            .padding(horizontal = HORIZONTAL_PADDING, vertical = VERTICAL_PADDING),
        contentAlignment = Alignment.TopStart
    ) {
        // The scroll position is remembered across recompositions. With verticalScroll, text
        // taller than the ceiling scrolls inside the card instead of being cut off.
        val scrollState = rememberScrollState()
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = true,
            readOnly = false,
            textStyle = centeredTextStyle.copy(color = TEXT_PRIMARY),
            singleLine = false,
            maxLines = Int.MAX_VALUE,
            cursorBrush = SolidColor(CARET_COLOR),

            // 가로는 꽉 차게, 세로는 입력 길이에 따라 늘어나도록 처리
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState),
            decorationBox = { innerTextField ->
                Box(
                    contentAlignment = Alignment.TopStart
                ) {
                    // The placeholder shows only while value is empty and shares the field's
                    // top-start origin. innerTextField is emitted after it, so the caret draws on
                    // top.
                    if (value.isEmpty()) {
                        Text(
                            text  = placeholder,
                            color = TEXT_SECONDARY,
                            style = centeredTextStyle.copy(textAlign = TextAlign.Start)
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

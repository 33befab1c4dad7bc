/*
 * Draws an empty or error placeholder as one column: an illustration, a centered grey message,
 * then an optional dark rounded button. The icon and message come from the two extension functions
 * below, keyed by the enum value, unless the caller passes its own resource id or text. Whether
 * the button appears depends on both the type and buttonText. Clicks are wired only when a handler
 * is given.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R

/**
 * Used twice: between the image and the message, and again between the message and the button when
 * the button is shown.
 */
private val IllustrationEmptySectionGap = 16.dp

private val IllustrationEmptyIconSize = 188.dp

private val IllustrationEmptyMessageColor = Color(0xFFCED2D8)

private val IllustrationEmptyMessageFontSize = 15.sp

private val IllustrationEmptyButtonBg = Color(0xFF1A1A1A)

private val IllustrationEmptyButtonShape = RoundedCornerShape(22.dp)

/**
 * Exhaustive when over all three enum values, so adding a value forces a mapping here. It is only
 * consulted when iconResId is null.
 */
private fun IllustrationEmptyStateType.defaultIconRes(): Int = when (this) {
    IllustrationEmptyStateType.NoNetwork -> R.drawable.empty_state_no_network
    IllustrationEmptyStateType.ServerError -> R.drawable.empty_state_server_error
    IllustrationEmptyStateType.EmptyData -> R.drawable.empty_state_no_data
}

/**
 * Same per-type mapping for the message string resource. It is only read when message is null.
 */
private fun IllustrationEmptyStateType.defaultMessageRes(): Int = when (this) {
    IllustrationEmptyStateType.NoNetwork -> R.string.illustration_empty_no_network_message
    IllustrationEmptyStateType.ServerError -> R.string.illustration_empty_server_error_message
    IllustrationEmptyStateType.EmptyData -> R.string.illustration_empty_no_data_message
}

/**
 * 無網路 / 伺服器錯誤 / 無資料 分別搭配插畫、文案與（可選的）按鈕。
 * 插圖依比例置中（[ContentScale.Fit]）；正方形 drawable 在 [IllustrationEmptyIconSize] 內仍會維持完整圖示。
 *
 * @param buttonText 按鈕文字；未傳入時無資料版不顯示按鈕、其餘顯示重試；傳入空白字串則不顯示按鈕。
 * @param onButtonClick 按鈕點擊行為；為 null 時按鈕不可點。
 */
@Composable
fun IllustrationEmptyState(

    type: IllustrationEmptyStateType,

    modifier: Modifier = Modifier,

    iconResId: Int? = null,

    message: String? = null,

    buttonText: String? = null,
    onButtonClick: (() -> Unit)? = null,
) {
    // A non-null message is used exactly as given, without any blank check, unlike buttonText.
    val messageText = message ?: stringResource(type.defaultMessageRes())
    // 有傳入按鈕文字時只看是否空白；未傳入時依類型決定預設按鈕。
    val buttonLabel: String? = if (buttonText != null) {
        // Whitespace-only text becomes null, so it hides the button. For example, "  " gives no
        // button, while "重試" gives a button labeled 重試.
        buttonText.takeIf { it.isNotBlank() }
    } else {
        // Only when buttonText is null: EmptyData gets no button, and NoNetwork or ServerError get
        // the shared retry label.
        when (type) {
            IllustrationEmptyStateType.EmptyData -> null
            else -> stringResource(R.string.illustration_empty_retry_button)
        }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ContentScale.Fit 讓插圖依等比例置中。
        Image(
            painter = painterResource(id = iconResId ?: type.defaultIconRes()),
            contentDescription = null,
            modifier = Modifier.size(IllustrationEmptyIconSize),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(IllustrationEmptySectionGap))
        Text(
            text = messageText,
            modifier = Modifier.padding(horizontal = 24.dp),
            color = IllustrationEmptyMessageColor,
            fontSize = IllustrationEmptyMessageFontSize,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
        // When there is no label, both the second spacer and the button are skipped, so the
        // message is the column's last child.
        if (buttonLabel != null) {
            Spacer(Modifier.height(IllustrationEmptySectionGap))
            // 按鈕：最小 154×44dp，寬度依文字自適應（wrapContentWidth）。
            // role = Button 讓 TalkBack 把它報成「按鈕」而不是單純文字。
            val clickMod = if (onButtonClick != null) {
                // indication = null draws no press ripple. remember keeps the same interaction
                // source across recompositions.
                Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                    onClick = onButtonClick,
                )
            } else {
                // With no handler, the button is still drawn but has no click action and no Button
                // role for accessibility.
                Modifier
            }
            // The min size is applied before clip and background, so the dark shape fills at least
            // 154×44dp. Padding comes after the click modifier, so the padded area is also
            // clickable.
            Box(
                modifier = Modifier
                    .widthIn(min = 154.dp)
                    .heightIn(min = 44.dp)
                    .wrapContentWidth(Alignment.CenterHorizontally)
                    .clip(IllustrationEmptyButtonShape)
                    .background(IllustrationEmptyButtonBg)
                    .defaultMinSize(minWidth = 154.dp, minHeight = 44.dp)
                    .then(clickMod)
                    .padding(vertical = 12.dp, horizontal = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The explicit fontSize and fontWeight override the same fields in style. The
                // style still supplies lineHeight 15sp and the other labelLarge attributes.
                Text(
                    text = buttonLabel,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 15.sp,
                    ),
                )
            }
        }
    }
}

/*
 * Shows the AI consent dialog, whose centered message text has an underlined privacy-policy link
 * that calls onPrivacyPolicyClick when tapped. Height is capped at three lines with scrolling.
 * ClickableText reports each layout through onTextLayout into textLayoutResult. That state change
 * recomposes the dialog and recomputes enableScroll and contentHeight from the measured lines.
 * TitleContentDialog hosts the content and passes its confirm and dismiss buttons to onAgree and
 * onDisagree.
 */
package com.lorvoro.nook_client.ai

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.TitleContentDialog
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

@Composable
fun AIAuthorizationDialog(
    visible: Boolean,
    onAgree: () -> Unit,
    onDisagree: () -> Unit,
    onPrivacyPolicyClick: () -> Unit
) {
    val contentText = stringResource(R.string.ai_authorization_message)
    val linkText = stringResource(R.string.ai_authorization_link_privacy)
    val linkColor = ColorPalette.systemNoticeTitle.copy(alpha = 0.5f)

    val scrollState = rememberScrollState()
    // Null until the first layout pass, so the first frame draws the text uncapped and the cap
    // applies only after onTextLayout stores a result and triggers recomposition.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    val density = LocalDensity.current

    // 内容超过三行时限制高度并允许滚动
    val contentMaxLines = 3
    val lineCount = textLayoutResult?.lineCount ?: 0
    // Before any layout, lineCount is 0, so scrolling stays off until the text has been measured.
    val enableScroll = lineCount > contentMaxLines

    val contentHeight: Dp? = remember(textLayoutResult, density) {
        val result = textLayoutResult ?: return@remember null
        // For 5 lines, limitedLine = min(2, 4) = 2, so the height ends at the bottom of the third
        // line. For 2 lines, min(2, 1) = 1, which is the full text height. In both cases 1dp is
        // added below that line bottom.
        val limitedLine = minOf(contentMaxLines - 1, result.lineCount - 1)
        val pxBottom = result.getLineBottom(limitedLine)
        with(density) { pxBottom.toDp() + 1.dp }
    }

    // Only the first occurrence of linkText in the message becomes the link. If it is absent
    // (index -1), no link styling is added and every tap is ignored.
    val content: @Composable ColumnScope.() -> Unit = {
        val linkIndex = contentText.indexOf(linkText)
        val annotatedString = buildAnnotatedString {
            append(contentText)
            // A single ParagraphStyle spanning the whole string centers every line of the message.
            addStyle(
                style = ParagraphStyle(textAlign = TextAlign.Center),
                start = 0,
                end = contentText.length
            )
            if (linkIndex >= 0) {
                // The click handler below tests the offset range directly and never reads this
                // annotation back.
                addStringAnnotation(
                    tag = "privacy",
                    annotation = "privacy_policy",
                    start = linkIndex,
                    end = linkIndex + linkText.length
                )
                addStyle(
                    style = SpanStyle(
                        color = linkColor,
                        fontWeight = FontWeight.Medium,
                        fontFamily = pingFangScFontFamily,
                        textDecoration = TextDecoration.Underline
                    ),
                    start = linkIndex,
                    end = linkIndex + linkText.length
                )
            }
        }

        ClickableText(
            text = annotatedString,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (contentHeight != null) Modifier.height(contentHeight) else Modifier)
                .verticalScroll(scrollState, enabled = enableScroll),
            style = TextStyle(
                color = linkColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = pingFangScFontFamily,
                textAlign = TextAlign.Center
            ),
            onTextLayout = { layoutResult -> textLayoutResult = layoutResult },
            onClick = { offset ->
                if (linkIndex >= 0 && offset >= linkIndex && offset < linkIndex + linkText.length) {
                    // The offset is a character index and the range end is exclusive, so only taps
                    // on the link characters themselves open the privacy policy.
                    onPrivacyPolicyClick()
                }
            }
        )
    }

    // Dismiss requests are ignored, so the dialog leaves the screen only when the caller sets
    // visible to false, normally from onAgree or onDisagree.
    TitleContentDialog(
        visible = visible,
        onDismissRequest = { /* 不允许点击外部关闭 */ },
        title = stringResource(R.string.ai_authorization_title),
        confirmText = stringResource(R.string.ai_authorization_confirm),
        dismissText = stringResource(R.string.ai_authorization_cancel),
        onConfirm = onAgree,
        onDismissClick = onDisagree,
        content = content
    )
}

/*
 * Renders a centered white card with a title, caller-supplied body, pill-shaped confirm button and
 * plain cancel text, all placed inside the text slot of a Material3 AlertDialog whose own
 * container is transparent. AgreementDialog fills that body with an agreement paragraph from
 * string resources. It styles each link phrase found in the paragraph and maps a tap offset back
 * to one of those phrases to call that phrase's callback. Confirm runs onConfirm and then, when
 * dismissAfterConfirm is true, onDismissRequest. Whether the dialog shows at all depends only on
 * the caller's visible flag.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

/**
 * 通用“标题 + 正文 + 底部按钮 + 取消”的弹窗结构组件。
 *
 * - 默认只提供容器与按钮布局；
 * - 具体正文内容由调用方通过 [content] 注入；
 * - 宽度默认使用 [DialogMetrics.standardWidth]，[modifier] 追加在默认宽度之后。
 */
@Composable
fun TitleContentDialog(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    title: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismissClick: () -> Unit,
    modifier: Modifier = Modifier,
    dismissAfterConfirm: Boolean = true,
    /** false: a tap outside the card does not call [onDismissRequest]; back still does. */
    dismissOnClickOutside: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Nothing is emitted when visible is false, so the caller owns visibility: onDismissRequest
    // only notifies, and the dialog stays on screen until the caller passes false.
    if (!visible) return

    // The card width is fixed here. Because it is applied before the caller's modifier, a width
    // set in that modifier is limited by this one rather than replacing it.
    val dialogWidth = DialogMetrics.standardWidth

    // Both button slots are empty, and the container is transparent with a zero-radius shape, so
    // the only visible surface is the rounded card drawn inside the text slot.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(dismissOnClickOutside = dismissOnClickOutside),
        confirmButton = {}, // 按钮全部写在 text 区域里
        dismissButton = {},
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // heightIn(min = 0.dp) lets the card shrink to the height of its content, while
                // the caller's modifier is chained last.
                Surface(
                    modifier = Modifier
                        .width(dialogWidth)
                        .heightIn(min = 0.dp)
                        .then(modifier),
                    shape = RoundedCornerShape(20.dp),
                    color = Color.White,
                    shadowElevation = 8.dp,
                ) {
                    // Padding is asymmetric, 24dp on top and 16dp at the bottom, so the cancel
                    // text sits closer to the card edge than the title does.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                PaddingValues(
                                    start = 20.dp,
                                    top = 24.dp,
                                    end = 20.dp,
                                    bottom = 16.dp,
                                ),
                            ),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // 标题
                        Text(
                            text = title,
                            style = TextStyle(
                                color = ColorPalette.systemNoticeTitle,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = pingFangScFontFamily,
                                textAlign = TextAlign.Center,
                            ),
                        )
                        // 8dp separates the title from the injected body, and the 24dp below the
                        // body separates it from the confirm button.
                        Spacer(modifier = Modifier.height(8.dp))

                        // 正文由调用方决定
                        content()

                        Spacer(modifier = Modifier.height(24.dp))

                        // 确认按钮（胶囊形）
                        val buttonColors = ButtonDefaults.buttonColors(
                            containerColor = ColorPalette.systemNoticeTitle,
                            contentColor = Color.White,
                        )
                        val buttonShape = RoundedCornerShape(22.dp)
                        // The wrapper is keyed on all three values, so a new onConfirm or
                        // onDismissRequest from the caller is picked up instead of an old one
                        // being kept. onConfirm always runs first. With dismissAfterConfirm false
                        // the dialog stays open, and the caller must close it.
                        val onConfirmClick = remember(onConfirm, dismissAfterConfirm, onDismissRequest) {
                            val action: () -> Unit = {
                                onConfirm()
                                if (dismissAfterConfirm) onDismissRequest()
                            }
                            action
                        }
                        Button(
                            onClick = onConfirmClick,
                            modifier = Modifier
                                .width(250.dp)
                                .height(44.dp),
                            shape = buttonShape,
                            colors = buttonColors,
                        ) {
                            // fillMaxWidth combined with TextAlign.Center centers the label across
                            // the whole 250dp button instead of only within the text's own width.
                            Text(
                                text = confirmText,
                                modifier = Modifier.fillMaxWidth(),
                                style = TextStyle(
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                    fontFamily = pingFangScFontFamily,
                                    textAlign = TextAlign.Center,
                                ),
                            )
                        }

                        Spacer(modifier = Modifier.height(12.dp))

                        // 取消按钮区域（半透明文字，占满宽度，无点击效果）
                        val dismissInteractionSource = remember { MutableInteractionSource() }
                        // With indication = null, tapping shows no ripple. The click area spans
                        // the full card width and calls onDismissClick, which is separate from
                        // onDismissRequest used for back and outside taps.
                        Text(
                            text = dismissText,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(
                                    interactionSource = dismissInteractionSource,
                                    indication = null,
                                    onClick = onDismissClick,
                                ),
                            style = TextStyle(
                                color = ColorPalette.systemNoticeTitle.copy(alpha = 0.6f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = pingFangScFontFamily,
                                textAlign = TextAlign.Center,
                            ),
                        )
                    }
                }
            }
        },
        containerColor = Color.Transparent,
        shape = RoundedCornerShape(0.dp),
    )
}

/**
 * 便捷正文样式：居中小字。
 */
@Composable
fun TitleContentDialogBodyText(text: String) {
    // This is a ready-made body for TitleContentDialog: centered 14sp text at 75% alpha, the same
    // colour AgreementDialog uses for its paragraph.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        style = TextStyle(
            color = ColorPalette.systemNoticeTitle.copy(alpha = 0.75f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        ),
    )
}

/**
 * 用户协议 / 隐私政策 / 儿童个人信息保护规则弹窗。
 * - 协议文案通过 [R.string.login_agreement_dialog_content] 定义；
 * - 对协议关键字（用户协议 / 隐私政策 / 儿童个人信息保护规则）做分段高亮和点击，点击时回调对应的处理函数。
 * - [dismissAfterConfirm]：为 true 时点击确认后关闭弹窗（默认）；为 false 时点击确认后不关闭，由调用方关闭。
 */
@Composable
fun AgreementDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onChildrenPrivacyClick: () -> Unit,
    dismissAfterConfirm: Boolean = true,
) {
    // The three link strings are matched against this paragraph by exact substring. A link whose
    // text does not appear verbatim in the paragraph is neither styled nor clickable.
    val dialogContent = stringResource(R.string.login_agreement_dialog_content)
    val userA = stringResource(R.string.login_agreement_link_user)
    val privacyA = stringResource(R.string.login_agreement_link_privacy)
    val childrenA = stringResource(R.string.login_agreement_link_children)

    // onDismiss is wired to both dismissal paths. Back, an outside tap, the cancel text and the
    // automatic close after confirm all end in the same callback.
    TitleContentDialog(
        visible = visible,
        onDismissRequest = onDismiss,
        title = stringResource(R.string.login_agreement_dialog_title),
        confirmText = stringResource(R.string.login_agreement_dialog_confirm),
        dismissText = stringResource(R.string.login_agreement_dialog_cancel),
        onConfirm = onConfirm,
        onDismissClick = onDismiss,
        dismissAfterConfirm = dismissAfterConfirm,
    ) {
        val annotatedText = buildAnnotatedString {
            append(dialogContent)
            // A single ParagraphStyle covering the whole string centers every line of the
            // paragraph.
            addStyle(
                ParagraphStyle(textAlign = TextAlign.Center),
                start = 0,
                end = dialogContent.length,
            )
            // indexOf returns only the first occurrence, or -1 when the phrase is absent, and -1
            // skips the styling. For example, a phrase of length 6 found at index 10 is styled
            // over 10 until 16.
            val userAIndex = dialogContent.indexOf(userA)
            if (userAIndex >= 0) {
                addStyle(
                    SpanStyle(
                        color = ColorPalette.systemNoticeTitle.copy(alpha = 0.75f),
                        fontWeight = FontWeight.Medium,
                    ),
                    start = userAIndex,
                    end = userAIndex + userA.length,
                )
            }
            val privacyIndex = dialogContent.indexOf(privacyA)
            if (privacyIndex >= 0) {
                addStyle(
                    SpanStyle(
                        color = ColorPalette.systemNoticeTitle.copy(alpha = 0.75f),
                        fontWeight = FontWeight.Medium,
                    ),
                    start = privacyIndex,
                    end = privacyIndex + privacyA.length,
                )
            }
            val childrenIndex = dialogContent.indexOf(childrenA)
            if (childrenIndex >= 0) {
                addStyle(
                    SpanStyle(
                        color = ColorPalette.systemNoticeTitle.copy(alpha = 0.75f),
                        fontWeight = FontWeight.Medium,
                    ),
                    start = childrenIndex,
                    end = childrenIndex + childrenA.length,
                )
            }
        }
        // The lambda is remembered on the strings and callbacks, and it recomputes the phrase
        // positions on each tap using the same first-occurrence rule as the styling above. This
        // keeps the clickable ranges aligned with the styled ranges.
        val onClickText: (Int) -> Unit = remember(
            dialogContent,
            userA,
            privacyA,
            childrenA,
            onUserAgreementClick,
            onPrivacyPolicyClick,
            onChildrenPrivacyClick,
        ) {
            { offset: Int ->
                val userAStart = dialogContent.indexOf(userA)
                val privacyStart = dialogContent.indexOf(privacyA)
                val childrenStart = dialogContent.indexOf(childrenA)
                // The first matching branch wins, so overlapping phrases resolve in the order
                // user, privacy, children. A tap outside every range does nothing. For example,
                // offset 12 with userAStart 10 and length 6 falls in 10 until 16 and calls
                // onUserAgreementClick.
                when {
                    userAStart >= 0 && offset in userAStart until (userAStart + userA.length) -> onUserAgreementClick()
                    privacyStart >= 0 && offset in privacyStart until (privacyStart + privacyA.length) -> onPrivacyPolicyClick()
                    childrenStart >= 0 && offset in childrenStart until (childrenStart + childrenA.length) -> onChildrenPrivacyClick()
                }
            }
        }
        // The base style uses the same colour as the link spans. As a result, links stand out from
        // the surrounding text only by their Medium font weight.
        ClickableText(
            text = annotatedText,
            modifier = Modifier.fillMaxWidth(),
            style = TextStyle(
                color = ColorPalette.systemNoticeTitle.copy(alpha = 0.75f),
                fontSize = 14.sp,
            ),
            onClick = onClickText,
        )
    }
}

/**
 * This preview shows the agreement dialog with no-op callbacks and the default
 * dismissAfterConfirm.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun AgreementDialogPreview() {
    NookclientTheme {
        AgreementDialog(
            visible = true,
            onDismiss = {},
            onConfirm = {},
            onUserAgreementClick = {},
            onPrivacyPolicyClick = {},
            onChildrenPrivacyClick = {},
        )
    }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun TitleContentDialogPlainPreview() {
    NookclientTheme {
        // This preview shows the generic dialog with only the simple body text, to check the card
        // and button layout without any link handling.
        TitleContentDialog(
            visible = true,
            onDismissRequest = {},
            title = "标题".uppercase(),
            confirmText = "确认",
            dismissText = "取消",
            onConfirm = {},
            onDismissClick = {},
        ) {
            // The body lambda runs inside the card's Column. Its content sits between the 8dp and
            // 24dp spacers and inherits the centered horizontal alignment.
            TitleContentDialogBodyText(text = "这里是一段说明文案，支持多行居中显示。")
        }
    }
}

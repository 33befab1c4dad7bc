/*
 * Stateless Compose building blocks for the login screen: a background, a title, a phone-number
 * row, a primary button, an agreement line with a drawn check mark, and a top bar. None of them
 * keeps screen state; the caller passes current values in and receives every change through
 * callbacks, so what is shown only changes once the caller updates and recomposes. The phone field
 * screens each edit before reporting it. The agreement line finds its link phrases inside a
 * localized sentence by text search, then uses the same positions to style them and to route taps.
 */
package com.lorvoro.nook_client.login.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 登录页面的深色背景
 */
@Composable
fun LoginDarkBackground() {
    // Fills the whole parent with the palette background and has no content, so it is meant to sit
    // beneath the other components.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.background)
    )
}

/**
 * 标题 - 2行文字
 */
@Composable
fun LoginTitleSection() {
    // 使用两个独立的Text来控制行距
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start // 靠左对齐
    ) {
        // Font padding is switched off and the line height equals the font size, so the visible
        // gap between the two lines comes only from the 8dp Spacer below.
        Text(
            text = "Hello~",
            color = ColorPalette.neutral383838,
            fontSize = 40.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 40.sp,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.login_welcome),
            color = ColorPalette.textPrimary_alpha60,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 16.sp,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}

/**
 * 手机号输入框组件
 * @param countryCode 国家代码
 * @param phoneNumber 用户输入的手机号
 * @param onCountryCodeClick 点击国家代码回调
 * @param onPhoneNumberChange 手机号变化回调
 * @param onClearClick 清除回调
 */
@Composable
fun PhoneInputSection(
    countryCode: String,
    phoneNumber: String,
    onCountryCodeClick: () -> Unit,
    onPhoneNumberChange: (String) -> Unit,
    onClearClick: () -> Unit
) {
    // The two white boxes round only their outer corners and are separated by an 8dp gap, so
    // together they read as one pill split into a country-code segment and a number segment.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp), // 52dp 高度
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // 第一个输入框 - 国家代码
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .background(
                    Color.White,
                    RoundedCornerShape(
                        topStart = 22.dp,
                        bottomStart = 22.dp
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // fillMaxHeight makes the whole left segment tappable; the button only reports the
            // click, and the caller decides what the new code is.
            TextButton(
                onClick = onCountryCodeClick,
                modifier = Modifier.fillMaxHeight(),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = ColorPalette.textPrimary
                ),
                contentPadding = PaddingValues(horizontal = 16.dp)
            ) {
                Text(
                    text = countryCode,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )

                Spacer(modifier = Modifier.width(4.dp))

                Icon(
                    painter = painterResource(R.drawable.ic_arrow_down_black),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .size(12.dp),
                    tint = ColorPalette.textPrimary
                )
            }
        }

        // 8dp 间距
        Spacer(modifier = Modifier.width(8.dp))

        // 第二个输入框 - 手机号输入
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f)
                .background(
                    Color.White, RoundedCornerShape(
                        topEnd = 22.dp,
                        bottomEnd = 22.dp
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // remember has no keys, so these selection colors are built once and reused across
            // recompositions of this Box.
            val phoneTextSelectionColors = remember {
                TextSelectionColors(
                    handleColor = ColorPalette.theme,
                    backgroundColor = ColorPalette.theme.copy(alpha = 0.24f)
                )
            }

            // The override applies only inside this provider, so the theme-colored selection
            // handles affect this TextField alone.
            CompositionLocalProvider(LocalTextSelectionColors provides phoneTextSelectionColors) {
                // The field shows whatever phoneNumber the caller passes; typing changes nothing
                // on screen until the caller feeds the accepted value back.
                TextField(
                    value = phoneNumber,
                    onValueChange = { newValue ->
                        // 过滤非数字字符，限制最多11位
                        if (newValue.all { it.isDigit() } && newValue.length <= 11) {
                            // An edit is reported only if every character is a digit and the
                            // length is at most 11; otherwise the whole edit is dropped and the
                            // old value stays. Example: pasting "138 0013" is rejected because of
                            // the space. An empty string passes, because all on an empty string is
                            // true, so deleting every digit works.
                            onPhoneNumberChange(newValue)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .requiredHeight(52.dp), // 52dp 高度
                    placeholder = { }, // 不显示占位符
                    textStyle = androidx.compose.ui.text.TextStyle(
                        color = ColorPalette.textPrimary,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Start
                    ),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = ColorPalette.textPrimary,
                        unfocusedTextColor = ColorPalette.textPrimary,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        cursorColor = ColorPalette.theme,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(0.dp)
                )
            }

            // X图标按钮
            if (phoneNumber.isNotEmpty()) {
                // Shown only when there is text. It is placed at the end of the Box over the
                // TextField, and clearing is left to the caller through onClearClick.
                IconButton(
                    onClick = onClearClick,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 12.dp)
                        .size(18.dp)
                ) {
                    // Color.Unspecified keeps the drawable's own colors instead of tinting it.
                    androidx.compose.material3.Icon(
                        painter = painterResource(R.drawable.ic_clear_text),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.Unspecified
                    )
                }
            }
        }
    }
}

/**
 * 登录按钮组件
 * @param enabled 按钮是否可用
 * @param isLoading 是否正在加载
 * @param onClick 点击回调
 */
@Composable
fun LoginButton(
    enabled: Boolean,
    isLoading: Boolean = false,
    onClick: () -> Unit
) {
    // A 50dp corner radius on a 52dp-high button rounds the ends fully into a pill.
    val shape = RoundedCornerShape(50.dp)
    // Elevation is zero in every state, so the button stays flat whether pressed, focused, hovered
    // or disabled.
    val elevations = ButtonDefaults.buttonElevation(
        defaultElevation = 0.dp,
        pressedElevation = 0.dp,
        focusedElevation = 0.dp,
        hoveredElevation = 0.dp,
        disabledElevation = 0.dp
    )

    // While isLoading is true the button cannot be clicked even if enabled is true, which blocks
    // repeat taps during a request. Container colors are the same for enabled and disabled, so
    // only the content color shows the difference.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = enabled && !isLoading,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = ColorPalette.inputPopupPrimaryButton,
            contentColor = ColorPalette.textOnDark,
            disabledContainerColor = ColorPalette.inputPopupPrimaryButton,
            disabledContentColor = ColorPalette.textAuxiliary
        ),
        elevation = elevations
    ) {
        // The spinner replaces the label instead of sitting next to it, so the button keeps the
        // same size while loading.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = stringResource(R.string.login_button_get_code),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}


/**
 * Draws a 12dp outlined circle, and adds a check stroke inside it only when isSelected is true. It
 * has no click handling of its own; the caller adds that through modifier.
 */
@Composable
fun AgreementCheckIcon(
    isSelected: Boolean,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.size(12.dp)) {
        // The stroke width is converted to pixels here so it scales with screen density like the
        // rest of the icon.
        val strokeWidth = 1.dp.toPx()
        // Half the stroke is subtracted because a stroke is centered on its path. Example: at a
        // density of 3, the 36px box gives 18 - 1.5 = 16.5px, so the outer edge of the ring lands
        // exactly on the bounds instead of being clipped.
        val circleRadius = (size.minDimension / 2f) - strokeWidth / 2f

        drawCircle(
            color = ColorPalette.textPrimary_alpha60,
            radius = circleRadius,
            style = Stroke(width = strokeWidth)
        )

        if (isSelected) {
            // The check points are fractions of the canvas size, so the mark scales with whatever
            // size the modifier gives. It runs from left-middle down to a low point and then up to
            // the upper right.
            val checkPath = Path().apply {
                moveTo(size.width * 0.24f, size.height * 0.52f)
                lineTo(size.width * 0.44f, size.height * 0.70f)
                lineTo(size.width * 0.78f, size.height * 0.32f)
            }

            // Round caps and joins soften the ends and the corner of the 1.2dp stroke.
            drawPath(
                path = checkPath,
                color = ColorPalette.textPrimary,
                style = Stroke(
                    width = 1.2.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
    }
}

/**
 * 同意协议区域
 * @param isAgreed 是否同意协议
 * @param onAgreementChange 协议状态变化回调
 * @param onUserAgreementClick 用户协议链接点击回调
 * @param onPrivacyPolicyClick 隐私政策链接点击回调
 * @param onChildrenPrivacyClick 儿童隐私链接点击回调
 */
@Composable
fun AgreementSection(
    isAgreed: Boolean,
    onAgreementChange: (Boolean) -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onChildrenPrivacyClick: () -> Unit
) {
    // The three link phrases are separate resources and must appear word for word inside the
    // agreement sentence; any phrase that is not found gets neither styling nor a tap target.
    val agreementLabel = stringResource(R.string.login_agreement_text)
    val linkUserAgreement = stringResource(R.string.login_agreement_link_user)
    val linkPrivacyPolicy = stringResource(R.string.login_agreement_link_privacy)
    val linkChildrenPrivacy = stringResource(R.string.login_agreement_link_children)

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Only the circle toggles agreement, by sending the inverse of the current value;
            // tapping the text opens links but never toggles.
            AgreementCheckIcon(
                isSelected = isAgreed,
                modifier = Modifier
                    .size(12.dp)
                    .clickable { onAgreementChange(!isAgreed) }
            )

            Spacer(modifier = Modifier.width(4.dp))

            // The whole sentence is appended first, so the link positions found with indexOf on
            // agreementLabel are also valid offsets into this annotated string.
            val annotatedAgreement = buildAnnotatedString {
                append(agreementLabel)
                val linkStyle = SpanStyle(
                    color = ColorPalette.textPrimary,
                    fontWeight = FontWeight.Medium
                )

                // indexOf returns only the first occurrence, so if a phrase appears twice, only
                // the first one is styled and clickable.
                val userIndex = agreementLabel.indexOf(linkUserAgreement)
                if (userIndex >= 0) {
                    addStyle(linkStyle, userIndex, userIndex + linkUserAgreement.length)
                }

                val privacyIndex = agreementLabel.indexOf(linkPrivacyPolicy)
                if (privacyIndex >= 0) {
                    addStyle(linkStyle, privacyIndex, privacyIndex + linkPrivacyPolicy.length)
                }

                val childrenIndex = agreementLabel.indexOf(linkChildrenPrivacy)
                if (childrenIndex >= 0) {
                    addStyle(linkStyle, childrenIndex, childrenIndex + linkChildrenPrivacy.length)
                }
            }

            // The tap handler repeats the same indexOf searches as the styling, so the clickable
            // ranges always match the bold ranges.
            ClickableText(
                text = annotatedAgreement,
                style = androidx.compose.ui.text.TextStyle(
                    color = ColorPalette.textPrimary_alpha99,
                    fontSize = 12.sp
                ),
                onClick = { offset ->
                    val userIndex = agreementLabel.indexOf(linkUserAgreement)
                    val privacyIndex = agreementLabel.indexOf(linkPrivacyPolicy)
                    val childrenIndex = agreementLabel.indexOf(linkChildrenPrivacy)
                    when {
                        // The ranges are checked in order, and the first match wins if phrases
                        // overlap. Example: a phrase found at index 11 with length 5 handles
                        // character offsets 11 through 15. A tap outside every range matches no
                        // branch and does nothing.
                        userIndex >= 0 && offset in userIndex until userIndex + linkUserAgreement.length -> {
                            onUserAgreementClick()
                        }
                        // The privacy branch is reached only when the tap is not inside the
                        // user-agreement range.
                        privacyIndex >= 0 && offset in privacyIndex until privacyIndex + linkPrivacyPolicy.length -> {
                            onPrivacyPolicyClick()
                        }
                        // The children-privacy range is checked last.
                        childrenIndex >= 0 && offset in childrenIndex until childrenIndex + linkChildrenPrivacy.length -> {
                            onChildrenPrivacyClick()
                        }
                    }
                }
            )
        }
    }
}


/**
 * 登录页面顶部应用栏
 * @param onBackClick 返回按钮点击回调
 * @param onHelpClick 帮助按钮点击回调
 * @param showBackButton 是否显示返回按钮
 */
@Composable
fun LoginAppBar(
    onBackClick: () -> Unit,
    onHelpClick: () -> Unit,
    showBackButton: Boolean = true
) {
    // The row is padded only at the end, so a back button on the start side sits against the
    // parent's own edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .padding(end = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both branches supply a first child, so the help button is always the second of two
        // children and SpaceBetween pushes it to the end; with only one child, SpaceBetween would
        // place it at the start.
        if (showBackButton) {
            NookCircleBackButton(onClick = onBackClick)
        } else {
            // Takes the place of the back button so the help button does not move when
            // showBackButton is false.
            Spacer(modifier = Modifier.width(40.dp))
        }

        // Zero end padding lines the text up with the row's 16dp end padding, and the fixed 40dp
        // height keeps the row's height steady.
        TextButton(
            onClick = onHelpClick,
            modifier = Modifier.height(40.dp),
            contentPadding = PaddingValues(start = 8.dp, end = 0.dp)
        ) {
            // The text is a hard-coded literal rather than a string resource, so it is not
            // localized like the other labels in this file.
            Text(
                text = "说不出口 >",
                color = ColorPalette.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
}

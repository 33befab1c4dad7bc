package com.lorvoro.nook_client.login.ui

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.login.ui.components.LoginAppBar
import com.lorvoro.nook_client.login.ui.components.LoginDarkBackground
import com.lorvoro.nook_client.login.viewmodel.VerifyCodeUiState
import com.lorvoro.nook_client.login.viewmodel.VerifyCodeViewModel
import com.lorvoro.nook_client.ui.theme.ColorPalette

/** Number of digits in an SMS code; [VerifyCodeViewModel.updateCode] keeps the same four. */
private const val VERIFY_CODE_LENGTH = 4

/**
 * SMS code page bound to [VerifyCodeViewModel]. A full code logs in, back and "change phone" both
 * return to the previous page on the back stack.
 */
@Composable
fun VerifyCodeScreen(
    phone: String,
    countryCode: String,
    viewModel: VerifyCodeViewModel,
    onHelpClick: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    VerifyCodeScreenContent(
        phoneNumber = phone,
        areaCode = countryCode,
        uiState = uiState,
        onBack = { backDispatcher?.onBackPressed() },
        onChangePhone = { backDispatcher?.onBackPressed() },
        onCodeChange = viewModel::updateCode,
        onLogin = { code -> viewModel.login(phone, code) },
        onResend = { viewModel.resendSmsCode(phone) },
        onHelpClick = onHelpClick
    )
}

/**
 * Stateless code page: title, the number the code went to, four code cells, the error line and
 * the resend countdown. While [VerifyCodeUiState.isGlobalLoading] a spinner covers the page and
 * input is ignored.
 */
@Composable
fun VerifyCodeScreenContent(
    phoneNumber: String,
    areaCode: String,
    uiState: VerifyCodeUiState,
    onBack: () -> Unit,
    onChangePhone: () -> Unit,
    onCodeChange: (String) -> Unit,
    onLogin: (String) -> Unit,
    onResend: () -> Unit = {},
    onHelpClick: () -> Unit = {}
) {
    Box(modifier = Modifier.fillMaxSize()) {
        LoginDarkBackground()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .verticalScroll(rememberScrollState())
        ) {
            LoginAppBar(onBackClick = onBack, onHelpClick = onHelpClick)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 30.dp)
            ) {
                Spacer(Modifier.height(40.dp))
                Text(
                    text = stringResource(R.string.verifycode_title),
                    color = ColorPalette.textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(16.dp))
                PhoneDisplaySection(
                    phone = phoneNumber,
                    countryCode = areaCode,
                    modifier = Modifier.clickable(onClick = onChangePhone)
                )
                Spacer(Modifier.height(31.dp))
                CodeInputView(
                    code = uiState.code,
                    onCodeChanged = { if (!uiState.isGlobalLoading) onCodeChange(it) },
                    onFullCode = { if (!uiState.isGlobalLoading) onLogin(it) }
                )
                if (uiState.errorMessage.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = uiState.errorMessage,
                        color = ColorPalette.error,
                        fontSize = 13.sp
                    )
                }
                Spacer(Modifier.height(25.dp))
                ResendSection(
                    seconds = uiState.resendSeconds,
                    enabled = uiState.resendSeconds == 0 && !uiState.isResendInFlight,
                    onClick = onResend
                )
                Spacer(Modifier.height(40.dp))
            }
        }
        if (uiState.isGlobalLoading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(36.dp),
                color = ColorPalette.theme,
                strokeWidth = 3.dp
            )
        }
    }
}

/**
 * "Code sent to +86 138…" line. [countryCode] is shown as given, so "86" and "+86" both appear
 * unchanged.
 */
@Composable
fun PhoneDisplaySection(
    phone: String,
    countryCode: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = stringResource(R.string.verifycode_sms_sent_to, "$countryCode $phone"),
        modifier = modifier,
        color = ColorPalette.textPrimary_alpha60,
        fontSize = 14.sp
    )
}

/**
 * Four code cells over one hidden text field. Only digits are kept, at most four; reaching four
 * digits reports the code once through [onFullCode] after [onCodeChanged].
 */
@Composable
fun CodeInputView(
    code: String,
    onCodeChanged: (String) -> Unit,
    onFullCode: (String) -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    BasicTextField(
        value = code,
        onValueChange = { newValue ->
            val digits = newValue.filter { it.isDigit() }.take(VERIFY_CODE_LENGTH)
            if (digits != code) {
                onCodeChanged(digits)
                if (digits.length == VERIFY_CODE_LENGTH) {
                    onFullCode(digits)
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .focusRequester(focusRequester),
        textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
        cursorBrush = SolidColor(Color.Transparent),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        decorationBox = { innerTextField ->
            Box {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    repeat(VERIFY_CODE_LENGTH) { index ->
                        val char = code.getOrNull(index)
                        // The cell the next digit goes into is outlined.
                        val isCurrent = index == code.length
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .background(Color.White, RoundedCornerShape(12.dp))
                                .border(
                                    width = if (isCurrent) 1.5.dp else 0.dp,
                                    color = if (isCurrent) ColorPalette.theme else Color.Transparent,
                                    shape = RoundedCornerShape(12.dp)
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = char?.toString() ?: "",
                                color = ColorPalette.textPrimary,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
                verifyCodeInnerFieldLambda(innerTextField)
            }
        }
    )
}

/**
 * Resend line: "Ns后重新发送" while [seconds] is above zero, otherwise a "重新发送" link that calls
 * [onClick] when [enabled].
 */
@Composable
fun ResendSection(
    seconds: Int,
    enabled: Boolean,
    onClick: () -> Unit
) {
    if (seconds > 0) {
        Text(
            text = stringResource(R.string.verifycode_button_resend_text, seconds),
            color = ColorPalette.textPrimary_alpha60,
            fontSize = 14.sp
        )
    } else {
        Text(
            text = stringResource(R.string.verifycode_button_resend),
            modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
            color = if (enabled) ColorPalette.theme else ColorPalette.textPrimary_alpha60,
            fontSize = 14.sp
        )
    }
}

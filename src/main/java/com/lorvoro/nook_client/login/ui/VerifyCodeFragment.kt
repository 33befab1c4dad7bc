package com.lorvoro.nook_client.login.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lorvoro.nook_client.login.viewmodel.VerifyCodeUiState

/**
 * Fixed sample state: a two-character code and 23 seconds on the timer. Callbacks do nothing.
 */
val verifyCodeFragmentLambda: @Composable () -> Unit = {
    VerifyCodeScreenContent(
        phoneNumber = "13800138000",
        areaCode = "+86",
        uiState = VerifyCodeUiState(
            code = "12",
            timerSeconds = 23,
            timerText = "",
            false,
            false
        ),
        onBack = { },
        onChangePhone = { },
        onCodeChange = { },
        onLogin = { }
    )
}

val verifyCodeInnerFieldLambda: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // As a text field decoration box, this must call innerTextField exactly once, or the
        // editable text disappears.
        innerTextField()
    }
}

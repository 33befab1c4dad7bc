package com.lorvoro.nook_client.login.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.SavedStateHandle
import com.lorvoro.nook_client.login.viewmodel.LoginViewModel

/**
 * Every callback is empty, so user input here triggers no action.
 */
val loginFragmentLambda: @Composable () -> Unit = {
    val context = LocalContext.current
    val viewModel = remember {
        // remember keeps one view model across recompositions. The application context keeps it
        // from holding the Activity, and the new SavedStateHandle starts it with no restored
        // state.
        LoginViewModel(context.applicationContext, SavedStateHandle())
    }
    LoginScreen(
        viewModel = viewModel,
        onAccountChange = { _, _ -> },
        onPasswordChange = { },
        onTogglePasswordVisibility = { },
        onForgotPassword = { },
        onLogin = {},
        onOneClickLogin = { },
        onNavigateToPhoneLogin = { }
    )
}

/*
 * Renders the phone-number login page and links it to a LoginViewModel. LoginScreen collects the
 * view model's single state flow and passes plain values and callbacks to the stateless
 * LoginScreenContent. That function only lays out the background, app bar, title row, phone input,
 * confirm button and agreement section. User edits and clicks travel back through callbacks: some
 * go to view-model methods, and the others go to navigation lambdas from the caller. The preview
 * drives the same content from local remembered state, so it needs no view model.
 */
package com.lorvoro.nook_client.login.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.login.ui.components.AgreementSection
import com.lorvoro.nook_client.login.ui.components.LoginAppBar
import com.lorvoro.nook_client.login.ui.components.LoginButton
import com.lorvoro.nook_client.login.ui.components.LoginDarkBackground
import com.lorvoro.nook_client.login.ui.components.LoginTitleSection
import com.lorvoro.nook_client.login.ui.components.PhoneInputSection
import com.lorvoro.nook_client.login.viewmodel.LoginViewModel
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/**
 * 登录页。
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onNavigateToVerifyCode: (countryCode: String, phoneNumber: String) -> Unit,
    onNavigateToHelpCenter: () -> Unit,
    onNavigateToCountryCode: () -> Unit,
    onNavigateToUserAgreement: () -> Unit,
    onNavigateToPrivacyPolicy: () -> Unit,
    onNavigateToChildrenPrivacy: () -> Unit,
    onSkip: () -> Unit
) {
    // 所有 UI 状态来自同一个 LoginUiState，收集一次后解构使用
    val uiState by viewModel.uiState.collectAsState()
    // Each read takes its field from the same collected snapshot, so all four values in one
    // recomposition agree with each other.
    val countryCode = uiState.countryCode
    val phoneNumber = uiState.phoneNumber
    val isAgreed = uiState.isAgreed
    val isLoading = uiState.isLoading

    // 回调使用方法引用，避免每次重组都创建新的 lambda
    val isConfirmButtonEnabled = uiState.isLoginButtonEnabled
    // Phone edits, clearing, agreement toggles and confirm go to the view model. Every other
    // action goes to the navigation callbacks, so the view model never navigates from here.
    LoginScreenContent(
        countryCode = countryCode,
        phoneNumber = phoneNumber,
        isAgreed = isAgreed,
        isLoading = isLoading,
        isConfirmButtonEnabled = isConfirmButtonEnabled,
        onSkip = onSkip,
        onHelpCenter = onNavigateToHelpCenter,
        onCountryCodePicker = onNavigateToCountryCode,
        onPhoneNumberChange = viewModel::updatePhoneNumber,
        onPhoneNumberClear = viewModel::clearPhoneNumber,
        onConfirm = viewModel::sendSmsCode,
        onAgreementChange = viewModel::updateAgreement,
        onUserAgreement = onNavigateToUserAgreement,
        onPrivacyPolicy = onNavigateToPrivacyPolicy,
        onChildrenPrivacyPolicy = onNavigateToChildrenPrivacy
    )
}

/**
 * Holds no state. It draws exactly what it is given and reports every interaction through its
 * parameters, which lets the preview reuse it with local state.
 */
@Composable
private fun LoginScreenContent(
    countryCode: String,
    phoneNumber: String,
    isAgreed: Boolean,
    isLoading: Boolean,
    isConfirmButtonEnabled: Boolean,
    onSkip: () -> Unit,
    onHelpCenter: () -> Unit,
    onCountryCodePicker: () -> Unit,
    onPhoneNumberChange: (String) -> Unit,
    onPhoneNumberClear: () -> Unit,
    onConfirm: () -> Unit,
    onAgreementChange: (Boolean) -> Unit,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onChildrenPrivacyPolicy: () -> Unit
) {
    // Box stacks its children in order, so the background is drawn first and the column sits on
    // top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        LoginDarkBackground()
        // Status-bar padding is applied before the scroll, so the content starts below the status
        // bar. Scrolling lets short screens still reach the agreement section.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .verticalScroll(rememberScrollState())
        ) {
            // The back button is hidden, so onSkip is passed here only as the back-click handler.
            LoginAppBar(
                onBackClick = onSkip,
                onHelpClick = onHelpCenter,
                showBackButton = false
            )

            Spacer(modifier = Modifier.height(17.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 30.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LoginTitleSection()
                // The weighted spacer takes whatever width is left after the title, the 166dp
                // image and the 25dp end gap. This pushes the image to the right.
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(R.drawable.icon_login_emoji_v2),
                    contentDescription = null,
                    modifier = Modifier
                        .width(166.dp)
                        .height(127.dp)
                )
                // Adds a 25dp gap on the right of the image, on top of the row's own 30dp
                // horizontal padding.
                Spacer(modifier = Modifier.width(25.dp))
            }

            Spacer(modifier = Modifier.height(33.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 30.dp)
            ) {
                // The field shows only the phoneNumber it receives. Typed text appears only after
                // onPhoneNumberChange updates the state and the screen recomposes.
                PhoneInputSection(
                    countryCode = countryCode,
                    phoneNumber = phoneNumber,
                    onCountryCodeClick = onCountryCodePicker,
                    onPhoneNumberChange = onPhoneNumberChange,
                    onClearClick = onPhoneNumberClear
                )

                Spacer(modifier = Modifier.height(26.dp))

                // Enabled and loading are passed separately, so the button can show progress while
                // it is disabled.
                LoginButton(
                    enabled = isConfirmButtonEnabled,
                    isLoading = isLoading,
                    onClick = onConfirm
                )

                Spacer(modifier = Modifier.height(22.dp))

                AgreementSection(
                    isAgreed = isAgreed,
                    onAgreementChange = onAgreementChange,
                    onUserAgreementClick = onUserAgreement,
                    onPrivacyPolicyClick = onPrivacyPolicy,
                    onChildrenPrivacyClick = onChildrenPrivacyPolicy
                )
                // Leaves space at the bottom so the end of the scrolled content is not flush with
                // the screen edge.
                Spacer(modifier = Modifier.height(40.dp))
            }
        }
    }
}

/**
 * Sets a dark preview background so the page can be seen before LoginDarkBackground draws.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0C0E11)
@Composable
private fun LoginScreenPreview() {
    // Local remembered state stands in for the view model, so the interactions can be tried in the
    // preview.
    var countryCode by remember { mutableStateOf("+86") }
    var phoneNumber by remember { mutableStateOf("13000000000") }
    var isAgreed by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    // A local copy of the enable rule. With "13000000000" (11 digits), isAgreed false and not
    // loading, the button stays disabled until the box is ticked.
    val isConfirmButtonEnabled =
        phoneNumber.length == 11 && isAgreed && !isLoading

    NookclientTheme {
        LoginScreenContent(
            countryCode = countryCode,
            phoneNumber = phoneNumber,
            isAgreed = isAgreed,
            isLoading = isLoading,
            isConfirmButtonEnabled = isConfirmButtonEnabled,
            onSkip = {},
            onHelpCenter = {},
            onCountryCodePicker = { countryCode = "+86" },
            onPhoneNumberChange = { phoneNumber = it.filter(Char::isDigit).take(11) },
            onPhoneNumberClear = { phoneNumber = "" },
            onConfirm = { isLoading = !isLoading },
            onAgreementChange = { isAgreed = it },
            onUserAgreement = {},
            onPrivacyPolicy = {},
            onChildrenPrivacyPolicy = {}
        )
    }
}

// 登录页设计稿宽度（dp）
private const val LOGIN_DESIGN_WIDTH_DP = 414f

/*
 * Runs the account-deactivation check: the user gets an SMS code for the session's phone number
 * and enters it to deactivate the account. VerifyIdentityScreen owns the typed code, a 60-second
 * resend countdown and a sending flag, and reports a full code or a resend tap through callbacks.
 * The activity supplies those callbacks, which launch AccountApi calls on its main-thread scope
 * and show toasts with the outcome. On a successful deactivation it clears the session, the user's
 * onboarding drafts and the tutorial MMKV store, opens the login route, and finishes this activity
 * and those below it with the same affinity. onDestroy cancels the scope, ending any request still
 * running.
 */
package com.lorvoro.nook_client.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.login.data.api.AccountApi
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraftRepository
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.login.ui.CodeInputView
import com.lorvoro.nook_client.login.ui.PhoneDisplaySection
import com.lorvoro.nook_client.login.ui.ResendSection
import com.lorvoro.nook_client.login.ui.components.LoginDarkBackground
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.delay

class VerifyIdentityActivity : BaseActivity() {

    /**
     * Tied to the activity rather than to composition, so requests survive recomposition but not
     * the activity, because onDestroy cancels this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        // A missing phone becomes an empty string, which PhoneDisplaySection receives as is.
        val phone = UserSessionManager.getPhone(context) ?: ""
        // Messages are resolved here during composition because stringResource is composable and
        // cannot be called from the coroutines below, which run outside composition.
        val toastSent = stringResource(R.string.verifycode_toast_sent)
        val toastErrorFailed = stringResource(R.string.verify_identity_send_code_failed)
        val toastSubmitSuccess = stringResource(R.string.verify_identity_submit_success)
        val toastSubmitFailed = stringResource(R.string.verify_identity_submit_failed)
        val toastSubmitFailedRetry = stringResource(R.string.verify_identity_submit_failed_retry)

        NookclientTheme {
            // The country code shown is fixed at +86 whatever the stored phone is.
            VerifyIdentityScreen(
                phone = phone,
                countryCode = "+86",
                onBack = { finish() },
                onSendCode = {
                    scope.launch {
                        try {
                            // Asks the server to send the deactivation SMS; a failed response
                            // shows the server's message when there is one and the generic failure
                            // text otherwise, and any thrown exception shows the generic text.
                            val resp = com.lorvoro.nook_client.baselib.network.HttpRequest.create(AccountApi::class.java).sendDeactivateSms()
                            if (resp.isSuccess) {
                                com.lorvoro.nook_client.baselib.utils.ToastUtils.showShort(toastSent)
                            } else {
                                com.lorvoro.nook_client.baselib.utils.ToastUtils.showShort(resp.message ?: toastErrorFailed)
                            }
                        } catch (_: Exception) {
                            com.lorvoro.nook_client.baselib.utils.ToastUtils.showShort(toastErrorFailed)
                        }
                    }
                },
                onConfirm = { code: String ->
                    scope.launch {
                        try {
                            val api = com.lorvoro.nook_client.baselib.network.HttpRequest.create(AccountApi::class.java)
                            // The entered code is sent as the single map entry under the key code.
                            val resp = api.deactivate(mapOf("code" to code))
                            if (resp.isSuccess) {
                                com.lorvoro.nook_client.baselib.utils.ToastUtils.showShort(toastSubmitSuccess)
                                // Wipe local account data before returning to the login screen
                                val userId = UserSessionManager.getUserId(context)
                                // userId is read on the line above before this clear, so
                                // OnboardingDraftRepository still receives the id the session
                                // held.
                                UserSessionManager.clearForDeactivate(context)
                                OnboardingDraftRepository.clearAllForUser(context, userId)
                                // Opens the MMKV instance with ID nook_tutorial in single-process
                                // mode and removes every key in it.
                                val tutorialMmkv = com.tencent.mmkv.MMKV.mmkvWithID(
                                    "nook_tutorial",
                                    com.tencent.mmkv.MMKV.SINGLE_PROCESS_MODE
                                )
                                tutorialMmkv.clearAll()
                                // Starts the login route before finishing, so the new screen is
                                // already launching when finishAffinity removes this activity and
                                // those beneath it with the same affinity from the task.
                                com.alibaba.android.arouter.launcher.ARouter.getInstance()
                                    .build("/app/login")
                                    .navigation(context)
                                finishAffinity()
                            } else {
                                com.lorvoro.nook_client.baselib.utils.ToastUtils.showShort(resp.message ?: toastSubmitFailed)
                            }
                        } catch (_: Exception) {
                            com.lorvoro.nook_client.baselib.utils.ToastUtils.showShort(toastSubmitFailedRetry)
                        }
                    }
                }
            )
        }
    }
}

@Composable
fun VerifyIdentityScreen(
    phone: String,
    countryCode: String,
    onBack: () -> Unit,
    onSendCode: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Typed code, kept here so CodeInputView redraws from it on every change.
    val code = remember { mutableStateOf("") }
    // Starting at 60 keeps resend locked for the first minute after the screen appears.
    val resendSeconds = remember { mutableStateOf(60) }
    val isSending = remember { mutableStateOf(false) }
    // Counts the resend cooldown down once per second until it reaches zero
    LaunchedEffect(resendSeconds.value) {
        while (resendSeconds.value > 0) {
            delay(1000)
            resendSeconds.value = resendSeconds.value - 1
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Drawn first inside the Box, so it lies beneath the scrolling column.
        LoginDarkBackground()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 25.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Adds the status bar's inset height as a spacer inside the scroll, so the app bar
            // starts below the bar and scrolls away with the content.
            Spacer(Modifier.height(WindowInsets.statusBars.asPaddingValues().calculateTopPadding()))
            VerifyIdentityAppBar(onBackClick = onBack)
            Spacer(Modifier.height(51.dp))
            Text(
                text = stringResource(R.string.verify_identity_title),
                color = ColorPalette.profileTextPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(16.dp))
            PhoneDisplaySection(phone = phone, countryCode = countryCode)
            Spacer(Modifier.height(31.dp))
            CodeInputView(
                code = code.value,
                onCodeChanged = { code.value = it },
                onFullCode = { fullCode ->
                    if (!isSending.value) {
                        // isSending is set around onConfirm, which returns once its coroutine is
                        // launched; the request itself then runs in the activity's scope.
                        isSending.value = true
                        onConfirm(fullCode)
                        isSending.value = false
                    }
                }
            )
            Spacer(Modifier.height(25.dp))
            // The button is enabled only when the countdown is at 0 and no send is flagged;
            // onClick checks the same condition again before acting.
            ResendSection(
                seconds = resendSeconds.value,
                enabled = resendSeconds.value == 0 && !isSending.value,
                onClick = {
                    if (resendSeconds.value == 0 && !isSending.value) {
                        isSending.value = true
                        onSendCode()
                        // Resetting to 60 changes the LaunchedEffect key and starts a fresh
                        // countdown, whatever the result of the send request launched just before.
                        resendSeconds.value = 60
                        isSending.value = false
                    }
                }
            )
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Fixed 56dp bar holding only a white back chevron at the start.
 */
@Composable
private fun VerifyIdentityAppBar(onBackClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBackClick) {
            // Accessibility services announce the content description Back for this icon button.
            Icon(painter = painterResource(id = R.drawable.ic_chevron_left), contentDescription = "Back", tint = Color.White, modifier = Modifier.size(24.dp))
        }
    }
}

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
import kotlinx.coroutines.launch

class VerifyIdentityActivity : BaseActivity() {

    /**
     * Work runs on the main thread, so toasts and navigation can be called directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        // Empty when the session holds no phone.
        val phone = UserSessionManager.getPhone(context) ?: ""
        // stringResource only works during composition, so texts are resolved here for use inside
        // the coroutines.
        val toastSent = stringResource(R.string.verifycode_toast_sent)
        val toastErrorFailed = stringResource(R.string.verify_identity_send_code_failed)
        val toastSubmitSuccess = stringResource(R.string.verify_identity_submit_success)
        val toastSubmitFailed = stringResource(R.string.verify_identity_submit_failed)
        val toastSubmitFailedRetry = stringResource(R.string.verify_identity_submit_failed_retry)

        NookclientTheme {
            VerifyIdentityScreen(
                phone = phone,
                countryCode = "+86",
                onBack = { finish() },
                onSendCode = {
                    scope.launch {
                        try {
                            val resp = com.lorvoro.nook_client.baselib.network.HttpRequest.create(AccountApi::class.java).sendDeactivateSms()
                            if (resp.isSuccess()) {
                                com.lorvoro.nook_client.baselib.utils.ToastUtils.showShort(toastSent)
                            } else {
                                // Prefers the server's message and falls back to local text when
                                // it is null.
                                com.lorvoro.nook_client.baselib.utils.ToastUtils.showShort(resp.message ?: toastErrorFailed)
                            }
                        } catch (_: Exception) {
                            com.lorvoro.nook_client.baselib.utils.ToastUtils.showShort(toastErrorFailed)
                        }
                    }
                },
                onSubmit = { code: String ->
                    scope.launch {
                        try {
                            val api = com.lorvoro.nook_client.baselib.network.HttpRequest.create(AccountApi::class.java)
                            val resp = api.deactivate(mapOf("code" to code))
                            if (resp.isSuccess()) {
                                com.lorvoro.nook_client.baselib.utils.ToastUtils.showShort(toastSubmitSuccess)
                                // Wipe local account data before returning to the login screen
                                val userId = UserSessionManager.getUserId(context)
                                UserSessionManager.clearForDeactivate(context)
                                OnboardingDraftRepository.clearAllForUser(context, userId)
                                // The whole tutorial store is cleared, not just this user's
                                // entries.
                                val tutorialMmkv = com.tencent.mmkv.MMKV.mmkvWithID(
                                    "nook_tutorial",
                                    com.tencent.mmkv.MMKV.SINGLE_PROCESS_MODE
                                )
                                tutorialMmkv.clearAll()
                                com.alibaba.android.arouter.launcher.ARouter.getInstance()
                                    .build("/app/login")
                                    .navigation(context)
                                // Closes every activity in this task below the current one, so
                                // Back from login cannot return to screens of the deactivated
                                // account.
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

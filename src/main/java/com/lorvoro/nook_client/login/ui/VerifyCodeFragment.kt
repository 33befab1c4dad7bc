/*
 * Hosts the SMS code entry page for the phone and country code passed in the fragment arguments.
 * Its VerifyCodeViewModel is scoped to this fragment. After a short delay the fragment asks the
 * ViewModel to report that a code was sent, then collects its one-shot events. Login success is
 * routed by the onboarding entry decision, through LoginActivity when that is the host. Errors and
 * the sent notice become toasts. The help button opens ARouter's "/base/web" page, and the
 * trailing lambdas render the screen content and the code field box with fixed sample data.
 */
package com.lorvoro.nook_client.login.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.viewModels
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseFragment
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.baselib.utils.showShortToast
import com.lorvoro.nook_client.login.viewmodel.VerifyCodeEvent
import com.lorvoro.nook_client.login.viewmodel.VerifyCodeViewModel
import com.lorvoro.nook_client.onboarding.OnboardingEntryGate
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lorvoro.nook_client.login.viewmodel.VerifyCodeUiState

/**
 * 验证码页面容器
 */
class VerifyCodeFragment : BaseFragment() {

    // 创建 ViewModel，使用自定义 Factory（延迟到 Fragment 附着后创建）
    private val viewModel: VerifyCodeViewModel by viewModels {
        // Fragment-scoped and created lazily with the application context, so the ViewModel holds
        // no reference to the activity.
        VerifyCodeViewModel.factoryFor(requireContext().applicationContext)
    }

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current

        // 判空避免 NPE
        val phone = arguments?.getString("phone") ?: ""
        // When no country code was passed, it defaults to "+86".
        val countryCode = arguments?.getString("countryCode") ?: "+86"
        val helpHintText = stringResource(id = R.string.login_button_help)
        val sentActionText = stringResource(id = R.string.verifycode_toast_sent)

        // This sits in the composable body, so it logs on every recomposition.
        LogUtil.d("VerifyCodeFragment", "ComposeContent: phone=$phone, countryCode=$countryCode")

        // 监听 ViewModel 发出的一次性事件，并通过 Activity 处理跳转/Toast
        LaunchedEffect(Unit) {
            // 短暂延迟后再提示并开始收集事件
            delay(300)

            // 提示验证码已发送
            viewModel.showSentToast()

            // Collection starts only after the delay and the showSentToast() call, on this single
            // Unit-keyed effect.
            viewModel.events.collect { event ->
                when (event) {
                    is VerifyCodeEvent.LoginSuccess -> {
                        // A LocalContext that is not a LoginActivity makes this null, which
                        // selects the fallback branch below.
                        val activity = context as? LoginActivity
                        when {
                            // The branches are tried in order. A LOGIN decision shows a toast and
                            // does not navigate. Any other decision goes to LoginActivity when one
                            // is present; otherwise the app opens "/app/main" and finishes the
                            // host.
                            event.entryDecision == OnboardingEntryGate.EntryDecision.LOGIN -> {
                                ToastUtils.showShort(R.string.profile_update_failed)
                            }
                            activity != null -> {
                                activity.navigateAfterLogin(event.entryDecision)
                            }
                            else -> {
                                ARouter.getInstance().build("/app/main").navigation(context)
                                requireActivity().finish()
                            }
                        }
                    }
                    is VerifyCodeEvent.ClearCode -> {
                        // 无需处理
                    }
                    is VerifyCodeEvent.ShowError -> showShortToast(event.message)
                    is VerifyCodeEvent.ShowSentToast -> showShortToast(sentActionText)
                }
            }
        }

        NookclientTheme {
            // Keyed on context and title, so the lambda is rebuilt only when one of them changes.
            val onClickHelpButton = remember(context, helpHintText) {
                {
                    LogUtil.d("VerifyCodeFragment", "准备跳转到帮助中心: https://support.example/help-qa.html")
                    try {
                        // The ARouter call below runs only when the composition's context is an
                        // Activity; otherwise it logs an error and returns.
                        val activity = context as? Activity
                        if (activity != null) {
                            ARouter.getInstance()
                                .build("/base/web")
                                .withString("url", "https://support.example/help-qa.html")
                                .withString("title", helpHintText)
                                .navigation(activity)
                            LogUtil.d("VerifyCodeFragment", "帮助中心跳转请求已发送")
                        } else {
                            LogUtil.e("VerifyCodeFragment", "无法获取 Activity context")
                        }
                    } catch (e: Exception) {
                        LogUtil.e("VerifyCodeFragment", "跳转到帮助中心失败", e)
                        e.printStackTrace()
                    }
                }
            }

            VerifyCodeScreen(
                phone = phone,
                countryCode = countryCode,
                viewModel = viewModel,
                onHelpClick = onClickHelpButton
            )
        }
    }
}

/**
 * Preview-style content with a fixed, partly typed code and a running resend countdown, bypassing
 * the ViewModel.
 */
val verifyCodeFragmentLambda: @Composable () -> Unit = {
    VerifyCodeScreenContent(
        phoneNumber = "13800138000",
        areaCode = "+86",
        uiState = VerifyCodeUiState(
            code = "12",
            resendSeconds = 23,
            errorMessage = "",
            false,
            false
        ),
        onBack = { },
        onChangePhone = { },
        onCodeChange = { },
        onLogin = { }
    )
}

/**
 * Field decoration that centres the inner text field in a box filling the space it is given.
 */
val verifyCodeInnerFieldLambda: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        innerTextField()
    }
}

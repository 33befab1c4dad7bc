/*
 * Hosts the phone-number login screen and turns the ViewModel's one-shot events into navigation,
 * toasts and the agreement dialog. The ViewModel is scoped to the host activity, so its state is
 * shared with whatever else that activity shows. Buttons in LoginScreen and AgreementDialog only
 * call ViewModel methods. The ViewModel then emits a LoginEvent, and the collector below acts on
 * it: it calls LoginActivity for in-app pages, uses ARouter's "/base/web" route for web pages,
 * shows a toast for errors, and flips local state to show the dialog. A preview lambda at the end
 * builds the same screen with a standalone ViewModel and no-op callbacks.
 */
package com.lorvoro.nook_client.login.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.collectAsState
import androidx.fragment.app.activityViewModels
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseFragment
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.showShortToast
import com.lorvoro.nook_client.login.utils.CountryCodeManager
import com.lorvoro.nook_client.login.viewmodel.LoginEvent
import com.lorvoro.nook_client.login.viewmodel.LoginViewModel
import com.lorvoro.nook_client.ui.components.AgreementDialog
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.SavedStateHandle

/**
 * 登录页面Fragment（Compose版本）
 */
class LoginFragment : BaseFragment() {
    /**
     * The factory lambda runs lazily on first access, so requireActivity() is only called once the
     * fragment is attached. Because activityViewModels is used, the instance is shared with the
     * host activity's other users.
     */
    private val viewModel: LoginViewModel by activityViewModels {
        LoginViewModel.factoryFor(requireActivity())
    }

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        // 订阅界面状态，状态变化时触发重组
        val uiState by viewModel.uiState.collectAsState()
        // Read once and remembered, so recompositions do not re-read the arguments; null when the
        // caller passed no "prefillPhone".
        val prefillPhone = remember { arguments?.getString("prefillPhone") }
        // Titles are resolved here because stringResource is composable and cannot be called
        // inside the event collector below.
        val helpTitle = stringResource(R.string.login_button_help)
        val userAgreementTitle = stringResource(R.string.login_agreement_link_user)
        val privacyPolicyTitle = stringResource(R.string.login_agreement_link_privacy)
        val childrenPrivacyTitle = stringResource(R.string.login_agreement_link_children)
        // Local to this composition: set by the ShowAgreementDialog event and cleared only by the
        // dialog's onDismiss.
        var showAgreementDialog by remember { mutableStateOf(false) }

        // 预填手机号，并预加载国家代码数据
        LaunchedEffect(Unit) {
            // A null, empty or blank prefill leaves the ViewModel's current phone number
            // untouched.
            if (!prefillPhone.isNullOrBlank()) {
                viewModel.updatePhoneNumber(prefillPhone)
            }
            // The load runs on the IO dispatcher, and any exception is only logged, so a failed
            // preload never blocks the login screen.
            withContext(Dispatchers.IO) {
                try {
                    CountryCodeManager.loadCountryCodes(context)
                } catch (e: Exception) {
                    LogUtil.e("LoginFragment", "预加载国家代码数据失败", e)
                }
            }
        }

        // LaunchedEffect 用于监听 ViewModel 事件
        LaunchedEffect(Unit) {
            // Keyed on Unit, so one collector lives for the whole composition and suspends here
            // until it leaves.
            viewModel.events.collect { event ->
                when (event) {
                    is LoginEvent.NavigateToVerifyCode -> {
                        // If the host is not a LoginActivity, the safe call skips navigation
                        // without any message.
                        val activity = activity as? LoginActivity
                        activity?.navigateToVerifyCode(
                            phone = event.phone,
                            countryCode = event.countryCode
                        )
                    }
                    
                    is LoginEvent.NavigateToHelpCenter -> {
                        LogUtil.d("LoginFragment", "准备跳转到帮助中心: https://portal.example/help-qa.html")
                        try {
                            // Each web-page branch follows one pattern: route "/base/web" with
                            // "url" and "title" extras. Failures are caught and logged, so the
                            // collector keeps running.
                            ARouter.getInstance().build("/base/web")
                                .withString("url", "https://portal.example/help-qa.html")
                                .withString("title", helpTitle)
                                .navigation(context)
                            LogUtil.d("LoginFragment", "帮助中心跳转请求已发送")
                        } catch (e: Exception) {
                            LogUtil.e("LoginFragment", "跳转到帮助中心失败", e)
                            e.printStackTrace()
                        }
                    }
                    
                    is LoginEvent.NavigateToCountryCode -> {
                        LogUtil.d("LoginFragment", "收到 NavigateToCountryCode 事件")
                        val activity = activity as? LoginActivity
                        activity?.navigateToCountryCode()
                    }
                    
                    is LoginEvent.NavigateToUserAgreement -> {
                        LogUtil.d("LoginFragment", "准备跳转到用户协议: https://portal.example/nook-user.html")
                        try {
                            ARouter.getInstance().build("/base/web")
                                .withString("url", "https://portal.example/nook-user.html")
                                .withString("title", userAgreementTitle)
                                .navigation(context)
                        } catch (e: Exception) {
                            LogUtil.e("LoginFragment", "跳转到用户协议失败", e)
                            e.printStackTrace()
                        }
                    }
                    
                    is LoginEvent.NavigateToPrivacyPolicy -> {
                        LogUtil.d("LoginFragment", "准备跳转到隐私政策: https://portal.example/private.html")
                        try {
                            ARouter.getInstance().build("/base/web")
                                .withString("url", "https://portal.example/private.html")
                                .withString("title", privacyPolicyTitle)
                                .navigation(context)
                        } catch (e: Exception) {
                            LogUtil.e("LoginFragment", "跳转到隐私政策失败", e)
                            e.printStackTrace()
                        }
                    }
                    
                    is LoginEvent.NavigateToChildrenPrivacy -> {
                        LogUtil.d("LoginFragment", "准备跳转到儿童隐私声明: https://portal.example/children.html")
                        try {
                            ARouter.getInstance().build("/base/web")
                                .withString("url", "https://portal.example/children.html")
                                .withString("title", childrenPrivacyTitle)
                                .navigation(context)
                        } catch (e: Exception) {
                            LogUtil.e("LoginFragment", "跳转到儿童隐私声明失败", e)
                            e.printStackTrace()
                        }
                    }
                    
                    is LoginEvent.ShowError -> {
                        showShortToast(event.message)
                    }
                    
                    is LoginEvent.ShowAgreementDialog -> {
                        // Writing this state recomposes AgreementDialog below with visible = true.
                        showAgreementDialog = true
                    }
                }
            }
        }
        
        // 使用应用主题包裹内容
        NookclientTheme {
            // A no-op: this fragment opens the verify-code page only through the
            // NavigateToVerifyCode event handled above.
            val onUpdatePhoneNumberAction: (String, String) -> Unit = { _, _ -> }
            // The remembered lambdas keep the same instances across recompositions. Each one only
            // asks the ViewModel, which answers with an event handled by the collector above.
            val onNavigateToHelpCenterAction = remember(this) { { viewModel.navigateToHelpCenter() } }
            val onNavigateToCountryCodeAction = remember(this) { { viewModel.navigateToCountryCode() } }
            val onNavigateToUserAgreementAction = remember(this) { { viewModel.navigateToUserAgreement() } }
            val onNavigateToPrivacyPolicyAction = remember(this) { { viewModel.navigateToPrivacyPolicy() } }
            val onNavigateToChildrenPrivacyAction = remember(this) { { viewModel.navigateToChildrenPrivacy() } }
            // Skip closes the whole host activity, not just this fragment.
            val onCloseAction = remember(this) { { requireActivity().finish() } }
            
            LoginScreen(
                viewModel = viewModel,
                onNavigateToVerifyCode = onUpdatePhoneNumberAction,
                onNavigateToHelpCenter = onNavigateToHelpCenterAction,
                onNavigateToCountryCode = onNavigateToCountryCodeAction,
                onNavigateToUserAgreement = onNavigateToUserAgreementAction,
                onNavigateToPrivacyPolicy = onNavigateToPrivacyPolicyAction,
                onNavigateToChildrenPrivacy = onNavigateToChildrenPrivacyAction,
                onSkip = onCloseAction
            )
            
            // 协议确认弹窗
            AgreementDialog(
                visible = showAgreementDialog,
                onDismiss = { showAgreementDialog = false },
                onConfirm = { viewModel.agreeAndSendSmsCode() },
                onUserAgreementClick = { viewModel.navigateToUserAgreement() },
                onPrivacyPolicyClick = { viewModel.navigateToPrivacyPolicy() },
                onChildrenPrivacyClick = { viewModel.navigateToChildrenPrivacy() }
            )
        }
    }
}

/**
 * Preview content: it builds its own LoginViewModel from the application context and an empty
 * SavedStateHandle, and wires every callback to do nothing.
 */
val loginFragmentLambda: @Composable () -> Unit = {
    val context = LocalContext.current
    val viewModel = remember {
        // remember keeps the same instance across recompositions, but it is not tied to any
        // lifecycle owner.
        LoginViewModel(context.applicationContext, SavedStateHandle())
    }
    LoginScreen(
        viewModel = viewModel,
        onNavigateToVerifyCode = { _, _ -> },
        onNavigateToHelpCenter = { },
        onNavigateToCountryCode = { },
        onNavigateToUserAgreement = { },
        onNavigateToPrivacyPolicy = { },
        onNavigateToChildrenPrivacy = { },
        onSkip = { }
    )
}

/**
 * Wraps the preview lambda in the app theme so the preview matches runtime styling.
 */
@Preview
@Composable
private fun LoginFragmentPreview() {
    NookclientTheme {
        loginFragmentLambda()
    }
}

/*
 * Runs a phone verification-code screen. It publishes a StateFlow of UI state (the entered code,
 * loading flags, error text and remaining resend seconds) and a channel of one-off events that the
 * screen collects. Login sends the phone number and code through LoginApi. On success it saves the
 * session, asks OnboardingEntryGate for the next entry and emits LoginSuccess with that decision.
 * On a failed response or an exception it clears the code and sets an error message. A resend
 * countdown starts when the instance is created and restarts after each successful resend, and at
 * most one countdown job runs at a time.
 */
package com.lorvoro.nook_client.login.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.login.data.api.LoginApi
import com.lorvoro.nook_client.login.data.model.LoginRequest
import com.lorvoro.nook_client.login.data.model.SendSmsRequest
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.onboarding.OnboardingEntryGate
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * appContext is used for string resources, for saving the session and for the entry decision.
 * factoryFor always passes the application context here.
 */
class VerifyCodeViewModel(private val appContext: Context) : ViewModel() {

    private val _uiState = MutableStateFlow(VerifyCodeUiState())
    val uiState: StateFlow<VerifyCodeUiState> = _uiState.asStateFlow()

    /** 一次性事件（不持有在配置变更时的“旧值”语义） */
    private val _events = Channel<VerifyCodeEvent>(Channel.UNLIMITED)
    /**
     * With an UNLIMITED buffer, send never suspends. Because of receiveAsFlow, each event goes to
     * only one collector. Events sent while nothing collects wait in the buffer until a collector
     * arrives.
     */
    val events: Flow<VerifyCodeEvent> = _events.receiveAsFlow()

    /**
     * Built once per ViewModel instance and shared by login and resend.
     */
    private val loginApi: LoginApi = HttpRequest.create(LoginApi::class.java)

    /**
     * Holds the running countdown so that startCountdown can cancel it before starting a new one.
     */
    private var countdownJob: Job? = null

    init {
        // The countdown runs from construction, so resendSeconds is 59 before any call is made.
        startCountdown()
    }

    fun updateCode(code: String) {
        // Keeps only the digits, then the first four of them. For example, "12a345" becomes
        // "1234".
        val digitsOnly = code.filter { it.isDigit() }.take(4)
        _uiState.update { it.copy(code = digitsOnly) }
    }

    /**
     * Uses the phone and code passed in, not uiState.code. Each call launches its own coroutine.
     */
    fun login(phone: String, code: String) {
        viewModelScope.launch {
            try {
                // Clears any earlier error message before the request starts.
                _uiState.update { it.copy(isGlobalLoading = true, errorMessage = "") }

                val loginRequest = LoginRequest(phone = phone, code = code)

                LogUtil.d(TAG, "========== 登录请求 ==========")
                LogUtil.d(TAG, "请求URL: POST api/auth/login")
                LogUtil.d(TAG, "请求参数: phone=$phone, code=****")

                val response = loginApi.login(loginRequest)
                val loginData = response.data

                LogUtil.d(TAG, "响应结果: code=${response.code}, message=${response.message}")
                if (loginData != null) {
                    LogUtil.d(TAG, "响应数据: token=****, userId=${loginData.userId}")
                    LogUtil.d(TAG, "用户信息: phone=${loginData.phone}, newUser=${loginData.newUser}")
                    loginData.userInfo?.let { userInfo ->
                        LogUtil.d(
                            TAG,
                            "用户详情: id=${userInfo.id}, nickname=${userInfo.nickname}, avatar=${userInfo.avatar}"
                        )
                    }
                } else {
                    LogUtil.w(TAG, "响应数据为空")
                }

                // A response counts as a failure when isSuccess is false, and also when data is
                // null even though isSuccess is true. The error text falls back to a string
                // resource when message is null.
                if (!response.isSuccess || loginData == null) {
                    LogUtil.w(TAG, "登录失败: ${response.message ?: "未知错误"}")
                    _uiState.update {
                        it.copy(
                            isGlobalLoading = false,
                            code = "",
                            errorMessage = response.message
                                ?: appContext.getString(R.string.verifycode_error_login_failed),
                        )
                    }
                    // The state's code is cleared and a ClearCode event is also sent, so the
                    // screen can reset its input field.
                    _events.send(VerifyCodeEvent.ClearCode)
                    return@launch
                }

                LogUtil.d(TAG, "登录成功 ✓，开始 saveLogin + resolveEntry(UserInfo)")
                // The session is saved before the entry decision is resolved and before
                // LoginSuccess is sent.
                UserSessionManager.saveLogin(appContext, loginData)

                val entry = OnboardingEntryGate.resolveEntry(appContext)
                LogUtil.d(TAG, "resolveEntry -> $entry")

                // Loading is turned off only for the LOGIN decision. For any other decision,
                // isGlobalLoading stays true while the screen handles LoginSuccess.
                if (entry == OnboardingEntryGate.EntryDecision.LOGIN) {
                    _uiState.update { it.copy(isGlobalLoading = false) }
                }

                _events.send(VerifyCodeEvent.LoginSuccess(loginData, entry))

                LogUtil.d(TAG, "====================================")
            } catch (e: Exception) {
                LogUtil.e(TAG, "========== 登录异常 ==========")
                LogUtil.e(TAG, "异常类型: ${e.javaClass.simpleName}")
                LogUtil.e(TAG, "异常信息: ${e.message}")
                LogUtil.e(TAG, "异常堆栈:", e)
                LogUtil.e(TAG, "====================================")

                // Any exception from the request or from the steps after it shows the generic
                // network error and clears the code, the same as a failed response.
                _uiState.update {
                    it.copy(
                        isGlobalLoading = false,
                        code = "",
                        errorMessage = appContext.getString(R.string.verifycode_error_network),
                    )
                }
                _events.send(VerifyCodeEvent.ClearCode)
                e.printStackTrace()
            }
        }
    }

    fun resendSmsCode(phone: String) {
        viewModelScope.launch {
            try {
                // This flag is separate from isGlobalLoading, so a resend does not block the login
                // loading state. Nothing here checks resendSeconds before sending.
                _uiState.update { it.copy(isResendInFlight = true) }

                val sendSmsRequest = SendSmsRequest(phone = phone)

                LogUtil.d(TAG, "========== 重新发送验证码请求 ==========")
                LogUtil.d(TAG, "请求URL: POST api/auth/send-sms")
                LogUtil.d(TAG, "请求参数: phone=$phone")

                val response = loginApi.sendSmsCode(sendSmsRequest)

                LogUtil.d(TAG, "响应结果: code=${response.code}, message=${response.message}")
                LogUtil.d(TAG, "响应数据: ${response.data}")

                if (!response.isSuccess) {
                    LogUtil.w(TAG, "重新发送验证码失败: ${response.message ?: "未知错误"}")
                    _uiState.update { it.copy(isResendInFlight = false) }
                    _events.send(
                        VerifyCodeEvent.ShowError(
                            response.message
                                ?: appContext.getString(R.string.login_error_send_sms_failed),
                        ),
                    )
                } else {
                    LogUtil.d(TAG, "重新发送验证码成功 ✓")
                    _uiState.update { it.copy(isResendInFlight = false) }
                    _events.send(VerifyCodeEvent.ShowSentToast)
                    // The countdown restarts only after a successful resend. A failure or
                    // exception leaves the current countdown running.
                    startCountdown()
                }

                LogUtil.d(TAG, "====================================")
            } catch (e: Exception) {
                LogUtil.e(TAG, "========== 重新发送验证码异常 ==========")
                LogUtil.e(TAG, "异常类型: ${e.javaClass.simpleName}")
                LogUtil.e(TAG, "异常信息: ${e.message}")
                LogUtil.e(TAG, "异常堆栈:", e)
                LogUtil.e(TAG, "====================================")
                _uiState.update { it.copy(isResendInFlight = false) }
                _events.send(VerifyCodeEvent.ShowError(appContext.getString(R.string.verifycode_error_network)))
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets the value to 59 at once, then after each one-second delay writes i. Timeline: 59 at 0s,
     * 59 again at 1s, 58 at 2s, and 0 at 60s, after which the job ends.
     */
    private fun startCountdown() {
        // Cancelling first stops an older loop from writing its values over the new countdown.
        countdownJob?.cancel()
        _uiState.update { it.copy(resendSeconds = 59) }
        countdownJob = viewModelScope.launch {
            for (i in 59 downTo 0) {
                delay(1000)
                _uiState.update { it.copy(resendSeconds = i) }
            }
        }
    }

    /**
     * Lets callers emit ShowSentToast from outside the class. The send runs in a coroutine because
     * send is a suspend function.
     */
    fun showSentToast() {
        viewModelScope.launch {
            _events.send(VerifyCodeEvent.ShowSentToast)
        }
    }

    override fun onCleared() {
        // The countdown is cancelled explicitly here. viewModelScope also cancels its jobs when
        // the ViewModel is cleared.
        countdownJob?.cancel()
    }

    companion object {
        private const val TAG = "VerifyCodeViewModel"

        /**
         * 使用 Application 级 Context 创建 [VerifyCodeViewModel]。
         */
        fun factoryFor(context: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                    // Rejects any class that VerifyCodeViewModel cannot be assigned to, which
                    // makes the unchecked cast below valid.
                    require(modelClass.isAssignableFrom(VerifyCodeViewModel::class.java)) {
                        "VerifyCodeViewModel.factoryFor 不支持: ${modelClass.name}"
                    }
                    // Passes applicationContext rather than the given context, so the ViewModel
                    // does not hold on to an Activity.
                    return VerifyCodeViewModel(context.applicationContext) as T
                }
            }
    }
}

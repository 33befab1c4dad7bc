/*
 * Drives a phone-number login screen: it holds a single immutable state object in a StateFlow and
 * emits one-off navigation and error events through a channel. Each input handler copies a field
 * into the state and then recomputes the login button flag, so that flag always follows the latest
 * phone number. Sending a code first checks the phone format and agreement acceptance, then runs
 * the request in viewModelScope and reports the result as either a navigation event or an error
 * message. The country code survives recreation through SavedStateHandle, while agreement
 * acceptance is persisted through UserSessionManager.
 */
package com.lorvoro.nook_client.login.viewmodel

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.login.data.api.LoginApi
import com.lorvoro.nook_client.login.data.model.SendSmsRequest
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.login.utils.PhoneValidator
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 登录页的 ViewModel，管理 UI 状态与业务。
 *
 * @param appContext 应用上下文，用于协议开关持久化与网络错误文案。
 */
class LoginViewModel(
    private val appContext: Context,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {
    
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()
    
    /**
     * An unlimited buffer means send never suspends, so events raised while no collector is active
     * are queued rather than dropped; receiveAsFlow hands each event to a single collector.
     */
    private val _events = Channel<LoginEvent>(Channel.UNLIMITED)
    val events: Flow<LoginEvent> = _events.receiveAsFlow()
    
    /**
     * Built once per ViewModel, and shared by every send request from this instance.
     */
    private val loginApi: LoginApi = HttpRequest.create(LoginApi::class.java)
    
    init {
        // 从 SavedStateHandle 恢复国家码。
        val savedCountryCode = savedStateHandle.get<String>(KEY_COUNTRY_CODE)
        // Replaying through updateCountryCode writes the same value back to the handle and
        // refreshes the button flag.
        if (savedCountryCode != null) {
            updateCountryCode(savedCountryCode)
        }
        // The persisted agreement value replaces the default in LoginUiState, so a user who
        // accepted earlier is not asked again.
        val stored = UserSessionManager.isLoginAgreementAccepted(appContext)
        _uiState.update { it.copy(isAgreed = stored) }
        updateLoginButtonState()
    }
    
    /**
     * 更新国家码
     */
    fun updateCountryCode(code: String) {
        _uiState.update { it.copy(countryCode = code) }
        // 同步到 SavedStateHandle，确保返回/重建时仍能恢复。
        savedStateHandle[KEY_COUNTRY_CODE] = code
        updateLoginButtonState()
    }
    
    /**
     * 更新手机号码
     */
    fun updatePhoneNumber(phone: String) {
        // 只保留数字，最多 11 位
        val filtered = phone.filter { it.isDigit() }.take(11)
        _uiState.update { it.copy(phoneNumber = filtered) }
        updateLoginButtonState()
    }
    
    /**
     * 清空手机号码
     */
    fun clearPhoneNumber() {
        _uiState.update { it.copy(phoneNumber = "") }
        updateLoginButtonState()
    }

    fun updateAgreement(isAgreed: Boolean) {
        // Written to storage before the state changes, so the init block of the next instance
        // reads the same value the screen last showed.
        UserSessionManager.setLoginAgreementAccepted(appContext, isAgreed)
        _uiState.update { it.copy(isAgreed = isAgreed) }
        updateLoginButtonState()
    }
    
    /**
     * 导航到国家码选择
     */
    fun navigateToCountryCode() {
        // send is a suspend function and needs a coroutine; with the unlimited channel it returns
        // at once. The other navigate methods follow the same pattern.
        viewModelScope.launch {
            _events.send(LoginEvent.NavigateToCountryCode)
        }
    }
    
    /**
     * 导航到帮助中心
     */
    fun navigateToHelpCenter() {
        viewModelScope.launch {
            _events.send(LoginEvent.NavigateToHelpCenter)
        }
    }
    
    /**
     * 导航到用户协议
     */
    fun navigateToUserAgreement() {
        viewModelScope.launch {
            _events.send(LoginEvent.NavigateToUserAgreement)
        }
    }
    
    /**
     * 导航到隐私政策
     */
    fun navigateToPrivacyPolicy() {
        viewModelScope.launch {
            _events.send(LoginEvent.NavigateToPrivacyPolicy)
        }
    }
    
    /**
     * 导航到儿童隐私保护
     */
    fun navigateToChildrenPrivacy() {
        viewModelScope.launch {
            _events.send(LoginEvent.NavigateToChildrenPrivacy)
        }
    }
    
    /**
     * 更新登录按钮状态
     */
    private fun updateLoginButtonState() {
        val current = _uiState.value
        // Depends only on the phone being non-empty, not on agreement or format, so "1" with the
        // agreement unchecked still enables the button; those checks happen in sendSmsCode.
        val isEnabled = current.phoneNumber.isNotEmpty()
        _uiState.update { it.copy(isLoginButtonEnabled = isEnabled) }
    }
    
    /**
     * 发送真实验证码到手机
     */
    fun sendSmsCode() {
        val current = _uiState.value
        val phone = current.phoneNumber
        
        // 验证手机号码格式
        if (!PhoneValidator.isValidChinesePhoneNumber(phone)) {
            viewModelScope.launch {
                _events.send(LoginEvent.ShowError(appContext.getString(R.string.login_error_phone_invalid)))
            }
            return
        }

        if (!current.isAgreed) {
            viewModelScope.launch {
                _events.send(LoginEvent.ShowAgreementDialog)
            }
            return
        }
        
        // Tracked only after both checks pass, and records the country code rather than the phone
        // number.
        Tracker.track(
            "login_sms_submit",
            mapOf(
                "phone_prefix" to current.countryCode
            )
        )

        performSendSmsCode()
    }

    private fun performSendSmsCode() {
        // The phone and country code are read before launching, so the request and the later
        // NavigateToVerifyCode event use the values from the moment of the call, even if the user
        // edits them while it is in flight.
        val current = _uiState.value
        val phone = current.phoneNumber

        // 调用后端接口发送验证码
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            
            try {
                val request = SendSmsRequest(phone)
                
                LogUtil.d(TAG, "========== 发送验证码请求 ==========")
                LogUtil.d(TAG, "请求URL: POST api/auth/send-sms")
                LogUtil.d(TAG, "请求参数: phone=$phone")
                
                // 调用后端接口
                val response = loginApi.sendSmsCode(request)
                
                LogUtil.d(TAG, "响应结果: code=${response.code}, message=${response.message}")
                LogUtil.d(TAG, "响应数据: ${response.data}")
                
                // isLoading is cleared separately in the success branch, the failure branch and
                // the catch block, so every completed path turns the loading state off.
                if (response.isSuccess) {
                    LogUtil.d(TAG, "发送验证码成功 ✓")
                    _uiState.update { it.copy(isLoading = false) }
                    // 导航到验证码页面
                    _events.send(LoginEvent.NavigateToVerifyCode(current.countryCode, phone))
                } else {
                    // A null server message falls back to the generic send-failed string in the
                    // error event.
                    LogUtil.w(TAG, "发送验证码失败: ${response.message ?: "未知错误"}")
                    _uiState.update { it.copy(isLoading = false) }
                    _events.send(
                        LoginEvent.ShowError(
                            response.message ?: appContext.getString(R.string.login_error_send_sms_failed)
                        )
                    )
                }
                
                LogUtil.d(TAG, "====================================")
            } catch (e: Exception) {
                LogUtil.e(TAG, "========== 发送验证码异常 ==========")
                LogUtil.e(TAG, "异常类型: ${e.javaClass.simpleName}")
                LogUtil.e(TAG, "异常信息: ${e.message}")
                LogUtil.e(TAG, "异常堆栈:", e)
                
                _uiState.update { it.copy(isLoading = false) }
                
                // 根据异常信息给出不同的错误提示
                val unknownError = appContext.getString(R.string.common_error_unknown)
                // Branches are tested in order with case-sensitive substring matches, and the
                // first one that matches wins: a message containing both "Failed to connect" and
                // "timeout" gets the timeout text. A null message skips straight to the last
                // branch.
                val errorMessage = when {
                    e.message?.contains("Unable to resolve host") == true -> {
                        appContext.getString(R.string.login_error_network_host)
                    }
                    e.message?.contains("timeout") == true -> {
                        appContext.getString(R.string.login_error_network_timeout)
                    }
                    e.message?.contains("Failed to connect") == true -> {
                        appContext.getString(R.string.login_error_network_cannot_connect)
                    }
                    else -> {
                        // The raw exception message is inserted into the detail string, or the
                        // unknown-error text when the message is null.
                        appContext.getString(R.string.login_error_network_detail, e.message ?: unknownError)
                    }
                }
                
                LogUtil.e(TAG, "错误提示: $errorMessage")
                LogUtil.e(TAG, "====================================")
                _events.send(LoginEvent.ShowError(errorMessage))
                
                e.printStackTrace()
            }
        }
    }

    /**
     * The agreement is persisted and set in the state first, and then the request starts directly,
     * skipping the phone format check and the tracking event that sendSmsCode performs.
     */
    fun agreeAndSendSmsCode() {
        updateAgreement(true)
        performSendSmsCode()
    }
    
    companion object {
        private const val TAG = "LoginViewModel"
        /**
         * Key under which the country code is stored in the SavedStateHandle.
         */
        private const val KEY_COUNTRY_CODE = "countryCode"

        /**
         * Only the activity's application context is passed on, so the ViewModel never holds the
         * activity it can outlive.
         */
        fun factoryFor(activity: FragmentActivity): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(
                    modelClass: Class<T>,
                    extras: CreationExtras
                ): T {
                    // Any requested class other than LoginViewModel or one of its supertypes fails
                    // here with IllegalArgumentException.
                    require(modelClass.isAssignableFrom(LoginViewModel::class.java)) {
                        "LoginViewModel.factoryFor 不支持: ${modelClass.name}"
                    }
                    // The handle is built from the creation extras, so it is tied to the owner
                    // that requested the ViewModel and restores KEY_COUNTRY_CODE after process
                    // recreation.
                    val handle = extras.createSavedStateHandle()
                    return LoginViewModel(activity.applicationContext, handle) as T
                }
            }
    }
}

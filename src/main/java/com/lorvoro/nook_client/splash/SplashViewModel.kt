/*
 * Drives the splash screen's privacy-consent flow and publishes its outcome as one StateFlow of
 * SplashUiState. startPrivacyCheck waits briefly and reads the stored agreement. If consent was
 * given, it hands off to the application's post-consent initialization; if not, it raises the
 * dialog flag. onPrivacyAgreed saves consent and runs the same initialization, while
 * onPrivacyDeclined only hides the dialog. Both initialization paths pass the same two callbacks,
 * which set forceUpdateVersion or needNavigateToMain for the screen to observe.
 */
package com.lorvoro.nook_client.splash

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.baselib.utils.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 启动页 ViewModel：
 * - 检查隐私协议状态
 * - 未同意时展示弹窗
 * - 同意后调用 Application 继续初始化，并把结果写入 [uiState]
 */
class SplashViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only this class writes the state, and every change goes through update with copy, so fields
     * set by the other paths are kept.
     */
    private val _uiState = MutableStateFlow(SplashUiState())
    val uiState: StateFlow<SplashUiState> = _uiState.asStateFlow()

    /**
     * This is resolved on each access, and the cast throws ClassCastException unless the running
     * Application is a NookApplication.
     */
    private val nookApplication: NookApplication
        get() = getApplication<Application>() as NookApplication

    /** 启动检查隐私协议的协程，重复调用时取消 */
    private var privacyCheckJob: Job? = null

    /**
     * 检查隐私协议是否已经同意
     * 如果已经同意，继续初始化应用
     * 如果未同意，展示隐私协议弹窗
     * 检查完成后，更新UI状态
     */
    fun startPrivacyCheck(context: Context) {
        // 如果已有检查任务在执行，则取消它
        privacyCheckJob?.cancel()

        // 启动新的协程来检查隐私协议状态
        privacyCheckJob = viewModelScope.launch {
            // 在主线程输出日志
            withContext(Dispatchers.Main) {
                LogUtil.d("SplashViewModel", "准备检查隐私政策状态")
            }

            // 添加一小段延迟
            delay(500)

            // 检查隐私协议是否同意
            val hasAgreed = nookApplication.hasAgreedPrivacyPolicy()

            // 输出日志
            LogUtil.d("SplashViewModel", "checkPrivacyPolicy: hasAgreed=$hasAgreed")

            // On this path the dialog flag is left unchanged, and the outcome arrives later
            // through the callbacks given to continueAppInitializationAfterPrivacyAgreed.
            if (hasAgreed) {
                // 已经同意，直接继续初始化应用
                nookApplication.continueAppInitializationAfterPrivacyAgreed(
                    onForceUpdate = { info ->
                        _uiState.update { it.copy(forceUpdateVersion = info) }
                    },
                    onContinue = {
                        _uiState.update { it.copy(needNavigateToMain = true) }
                    }
                )
            } else {
                // 添加延迟
                delay(100)

                // 未同意，展示协议弹窗
                _uiState.update { it.copy(showPrivacyDialog = true) }
            }
        }
    }

    /**
     * 用户点击同意
     */
    fun onPrivacyAgreed(context: Context) {
        // The dialog is hidden before the context lookup, so it closes even when
        // NookApplication.from yields null and the rest is skipped.
        _uiState.update { it.copy(showPrivacyDialog = false) }
        // With a null result, consent is not saved and initialization does not start, so neither
        // navigation nor force-update state is set.
        val app = NookApplication.from(context) ?: return
        app.savePrivacyAgreementStatus()
        // It uses the same callbacks as startPrivacyCheck, so both consent paths end in the same
        // uiState fields.
        app.continueAppInitializationAfterPrivacyAgreed(
            onForceUpdate = { info ->
                _uiState.update { it.copy(forceUpdateVersion = info) }
            },
            onContinue = {
                _uiState.update { it.copy(needNavigateToMain = true) }
            }
        )
    }

    /**
     * 用户点击拒绝
     */
    fun onPrivacyDeclined() {
        // Declining saves nothing and sets no navigation flag, so what happens next is left to
        // whoever observes uiState.
        _uiState.update { it.copy(showPrivacyDialog = false) }
    }
}

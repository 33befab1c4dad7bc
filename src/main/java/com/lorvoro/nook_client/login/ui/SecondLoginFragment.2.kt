package com.lorvoro.nook_client.login.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseFragment
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/**
 * 二次进入登录首页 Fragment
 * 已登录过时显示简单登录页用于登录
 */
class SecondLoginFragment : BaseFragment() {

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        // Resolved here because stringResource can only be called during composition, not inside
        // the click lambda.
        val helpCenterText = stringResource(R.string.login_button_help)
        
        // 从 UserSessionManager 读取上次登录信息
        val lastPhone = remember { mutableStateOf<String?>(null) }
        val lastNickname = remember { mutableStateOf<String?>(null) }
        val lastAvatarUrl = remember { mutableStateOf<String?>(null) }
        
        // Runs once when this content enters composition, so the first frame shows null values and
        // recomposes once the three reads finish.
        LaunchedEffect(Unit) {
            lastPhone.value = UserSessionManager.getLastLoginPhone(context)
            lastNickname.value = UserSessionManager.getLastLoginNickname(context)
            lastAvatarUrl.value = UserSessionManager.getLastLoginAvatarUrl(context)
        }
        
        NookclientTheme {
            // A null history phone is passed on as an empty string, while manual login passes
            // null.
            SecondLoginScreen(
                lastLoginPhone = lastPhone.value,
                lastLoginNickname = lastNickname.value,
                lastLoginAvatarUrl = lastAvatarUrl.value,
                onBackClick = {
                    // 返回键：关闭当前 Activity
                    activity?.finish()
                },
                onSendCodeToHistoryPhone = { phone ->
                    // 向历史手机号发送验证码：传入手机号
                    ((activity as? LoginActivity)?.navigateToLogin(phone ?: ""))
                },
                onManualLogin = {
                    // 使用其他手机号：跳转到登录页面
                    ((activity as? LoginActivity)?.navigateToLogin(null))
                },
                onHelpCenterClick = {
                    // 跳转到帮助中心
                    LogUtil.d("SecondLoginFragment", "准备跳转到帮助中心: https://app.example/help-qa.html")
                    try {
                        // 使用 ARouter 跳转到网页页面，传入 Activity context
                        val currentActivity = activity
                        // activity is null once the fragment is detached, and ARouter is given the
                        // Activity as its navigation context.
                        if (currentActivity != null) {
                            ARouter.getInstance()
                                .build("/base/web")
                                .withString("url", "https://app.example/help-qa.html")
                                .withString("title", helpCenterText)
                                .navigation(currentActivity)
                            LogUtil.d("SecondLoginFragment", "帮助中心跳转请求已发送")
                        } else {
                            LogUtil.e("SecondLoginFragment", "无法获取 Activity context")
                        }
                    } catch (e: Exception) {
                        // Catches any routing failure so a help-center tap only logs the error.
                        LogUtil.e("SecondLoginFragment", "跳转到帮助中心失败", e)
                        e.printStackTrace()
                    }
                }
            )
        }
    }
}

/*
 * Shows the returning-user login page: the last account's avatar, nickname and a one-tap button to
 * log in with its phone. The fragment reads the last phone, nickname and avatar URL from
 * UserSessionManager after first composition and passes them to SecondLoginScreen, with callbacks
 * that route through LoginActivity. SecondLoginScreen owns the agreement checkbox and dialog
 * state. The checkbox starts from UserSessionManager's stored acceptance and writes every change
 * back. When it is unchecked, the login button opens AgreementDialog instead. Confirming the
 * dialog stores acceptance and logs in, in one step. Agreement and help links open ARouter's
 * "/base/web" page; failures are logged rather than thrown.
 */
package com.lorvoro.nook_client.login.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.login.ui.components.AgreementSection
import com.lorvoro.nook_client.login.ui.components.LoginAppBar
import com.lorvoro.nook_client.page.profile.ProfileAvatarAsyncImageFill
import com.lorvoro.nook_client.ui.components.AgreementDialog
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import androidx.compose.runtime.LaunchedEffect
import com.lorvoro.nook_client.baselib.base.BaseFragment

/**
 * 二次进入登录首页 Fragment
 * 已登录过时显示简单登录页用于登录
 */
class SecondLoginFragment : BaseFragment() {

    @Composable
    override fun ComposeContent() {
        // Captured so the effect below can read the session store with a Context.
        val context = LocalContext.current
        // Resolved here because the help click lambda runs outside composition and cannot call
        // stringResource.
        val helpCenterText = stringResource(R.string.login_button_help)
        
        // 从 UserSessionManager 读取上次登录信息
        val lastPhone = remember { mutableStateOf<String?>(null) }
        // These start as null, so the first frame shows an empty phone, the default nickname and
        // no avatar until the effect below fills them in.
        val lastNickname = remember { mutableStateOf<String?>(null) }
        val lastAvatarUrl = remember { mutableStateOf<String?>(null) }
        
        // Runs once per composition, on the composition's coroutine context rather than a
        // background dispatcher. Each assignment triggers a recomposition with the stored value.
        LaunchedEffect(Unit) {
            // A missing stored phone stays null here and is passed on as "" below.
            lastPhone.value = UserSessionManager.getLastLoginPhone(context)
            lastNickname.value = UserSessionManager.getLastLoginNickname(context)
            lastAvatarUrl.value = UserSessionManager.getLastLoginAvatarUrl(context)
        }
        
        NookclientTheme {
            // Nickname and avatar are forwarded as nullable; SecondLoginScreen supplies the
            // fallbacks for them.
            SecondLoginScreen(
                phone = lastPhone.value ?: "",
                nickname = lastNickname.value,
                avatarUrl = lastAvatarUrl.value,
                onExitLogin = {
                    // 返回键：关闭当前 Activity
                    activity?.finish()
                },
                onLoginThisAccount = { phone ->
                    // 向历史手机号发送验证码：传入手机号
                    ((activity as? LoginActivity)?.navigateToLogin(phone ?: ""))
                },
                onUseOtherAccount = {
                    // 使用其他手机号：跳转到登录页面
                    ((activity as? LoginActivity)?.navigateToLogin(null))
                },
                onHelpClick = {
                    // 跳转到帮助中心
                    LogUtil.d("SecondLoginFragment", "准备跳转到帮助中心: https://app.example/help-qa.html")
                    try {
                        // 使用 ARouter 跳转到网页页面，传入 Activity context
                        val currentActivity = activity
                        // Navigation needs an attached activity. When detached, the click only
                        // logs an error and does nothing else.
                        if (currentActivity != null) {
                            ARouter.getInstance()
                                .build("/base/web")
                                .withString("url", "https://app.example/help-qa.html")
                                .withString("title", helpCenterText)
                                .navigation(currentActivity)
                            // Logged only after the navigation call returns without throwing.
                            LogUtil.d("SecondLoginFragment", "帮助中心跳转请求已发送")
                        } else {
                            LogUtil.e("SecondLoginFragment", "无法获取 Activity context")
                        }
                    } catch (e: Exception) {
                        LogUtil.e("SecondLoginFragment", "跳转到帮助中心失败", e)
                        e.printStackTrace()
                    }
                }
            )
        }
    }
}

/** Logo 距顶部的间距 */
private val SecondLoginLogoTopSpacing = 89.dp

/** Logo 与头像的间距 */
private val SecondLoginLogoToAvatarSpacing = 102.dp
/** 头像/昵称 */
private val SecondLoginAvatarToNameSpacing = 19.dp
/**
 * Vertical gaps in the centre column, top to bottom: name to button, button height, button to the
 * switch-phone link, and agreement to bottom. The bottom gap gets the navigation-bar inset added
 * where it is used.
 */
private val SecondLoginNameToButtonSpacing = 33.dp
private val SecondLoginButtonHeight = 52.dp
private val SecondLoginButtonToSwitchPhoneSpacing = 20.dp
private val SecondLoginBottomAgreementSpacing = 42.dp

/**
 * Stateless for account data: phone is not shown and is only handed to onLoginThisAccount. The
 * agreement checkbox and dialog visibility are its own state.
 */
@Composable
fun SecondLoginScreen(
    phone: String,
    /** 昵称，为空时显示默认昵称 */
    nickname: String?,
    /** 头像 URL */
    avatarUrl: String?,
    onExitLogin: () -> Unit,
    onLoginThisAccount: (String) -> Unit,
    onUseOtherAccount: () -> Unit,
    onHelpClick: () -> Unit
) {
    val context = LocalContext.current
    // True in Android Studio previews; used below to keep UserSessionManager from being read or
    // written there.
    val inspectionMode = LocalInspectionMode.current
    // The navigation-bar height is added to the bottom spacer so the agreement row sits above the
    // system navigation bar.
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val defaultNickname = stringResource(R.string.second_login_default_nickname)
    val useThisAccount = stringResource(R.string.second_login_use_this_account)
    val changePhone = stringResource(R.string.second_login_change_phone)

    val userProtocol = stringResource(R.string.login_agreement_link_user)
    val privacyProtocol = stringResource(R.string.login_agreement_link_privacy)
    val childrenProtocol = stringResource(R.string.login_agreement_link_children)

    // Initialised once from the stored acceptance, since remember has no key. Later changes come
    // only from the checkbox or the dialog.
    var isAgreementChecked by remember {
        mutableStateOf(
            if (inspectionMode) {
                false
            } else {
                UserSessionManager.isLoginAgreementAccepted(context)
            }
        )
    }
    // Set when the login button is tapped without agreement; cleared by the dialog's onDismiss.
    var showAgreementDialog by remember { mutableStateOf(false) }

    // The outer Box lets AgreementDialog be layered over the whole column.
    Box(modifier = Modifier.fillMaxSize()) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Status-bar padding keeps the app bar below the status bar when the screen is drawn edge
        // to edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars),
            horizontalAlignment = Alignment.Start
        ) {
            LoginAppBar(
                onBackClick = onExitLogin,
                onHelpClick = onHelpClick
            )
        }

        // weight(1f) gives this column all height left under the app bar. The weighted Spacer
        // inside then pushes the agreement section to the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.ic_second_login_title),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = SecondLoginLogoTopSpacing)
                    .width(173.dp)
                    .height(50.dp)
            )

            // Uses the fixed logo-to-avatar gap; the avatar itself is drawn at 120dp.
            Spacer(modifier = Modifier.height(SecondLoginLogoToAvatarSpacing))
            ProfileAvatarAsyncImageFill(
                avatarUrl = avatarUrl,
                size = 120.dp,
                imageBackgroundColor = ColorPalette.secondLoginAvatarImageBackground
            )

            Spacer(modifier = Modifier.height(SecondLoginAvatarToNameSpacing))
            // Null, empty and whitespace-only nicknames all fall back to the default; for example,
            // "  " shows defaultNickname.
            val displayName = nickname?.takeIf { it.isNotBlank() } ?: defaultNickname
            Text(
                text = displayName,
                color = ColorPalette.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            Spacer(modifier = Modifier.height(SecondLoginNameToButtonSpacing))
            // The login callback fires only when the checkbox is ticked; otherwise the tap just
            // opens the agreement dialog.
            Button(
                onClick = {
                    if (isAgreementChecked) {
                        onLoginThisAccount(phone)
                    } else {
                        showAgreementDialog = true
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(SecondLoginButtonHeight),
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ColorPalette.systemNoticeTitle,
                    contentColor = ColorPalette.textOnDark
                )
            ) {
                Text(
                    text = useThisAccount,
                    fontSize = 16.sp
                )
            }

            // The switch-phone text is clickable on its own and is not gated by the agreement
            // checkbox.
            Spacer(modifier = Modifier.height(SecondLoginButtonToSwitchPhoneSpacing))
            Text(
                text = changePhone,
                modifier = Modifier.clickable { onUseOtherAccount() },
                color = ColorPalette.textPrimary_alpha60,
                fontSize = 14.sp
            )

            // Takes the leftover height, so the agreement section stays at the bottom whatever the
            // nickname or screen height.
            Spacer(modifier = Modifier.weight(1f))

            // Each checkbox change updates local state first and is then persisted, except in
            // previews.
            AgreementSection(
                isAgreed = isAgreementChecked,
                onAgreementChange = {
                    isAgreementChecked = it
                    if (!inspectionMode) {
                        UserSessionManager.setLoginAgreementAccepted(context, it)
                    }
                },
                onUserAgreementClick = {
                    try {
                        // Agreement links open the web route with the link's own title; errors are
                        // logged and swallowed.
                        ARouter.getInstance()
                            .build("/base/web")
                            .withString("url", "https://legal.example/user.html")
                            .withString("title", userProtocol)
                            .navigation(context)
                    } catch (e: Exception) {
                        LogUtil.e("SecondLoginFragment", "跳转到用户协议失败", e)
                    }
                },
                onPrivacyPolicyClick = {
                    try {
                        ARouter.getInstance()
                            .build("/base/web")
                            .withString("url", "https://legal.example/private.html")
                            .withString("title", privacyProtocol)
                            .navigation(context)
                    } catch (e: Exception) {
                        LogUtil.e("SecondLoginFragment", "跳转到隐私政策失败", e)
                    }
                },
                onChildrenPrivacyClick = {
                    try {
                        ARouter.getInstance()
                            .build("/base/web")
                            .withString("url", "https://legal.example/children.html")
                            .withString("title", childrenProtocol)
                            .navigation(context)
                    } catch (e: Exception) {
                        LogUtil.e("SecondLoginFragment", "跳转到儿童隐私声明失败", e)
                    }
                }
            )
            // Example: with a 24dp navigation bar, the bottom gap is 42dp + 24dp = 66dp.
            Spacer(modifier = Modifier.height(SecondLoginBottomAgreementSpacing + navBottom))
        }

        // Confirming stores acceptance, ticks the checkbox and goes straight on to login with the
        // same phone, so the user does not need to tap the button again.
        AgreementDialog(
            visible = showAgreementDialog,
            onDismiss = { showAgreementDialog = false },
            onConfirm = {
                UserSessionManager.setLoginAgreementAccepted(context, true)
                isAgreementChecked = true
                onLoginThisAccount(phone)
            },
            onUserAgreementClick = {
                try {
                    // These links repeat the ones in the agreement section, with separate log
                    // messages marking the dialog as the source.
                    ARouter.getInstance()
                        .build("/base/web")
                        .withString("url", "https://legal.example/user.html")
                        .withString("title", userProtocol)
                        .navigation(context)
                } catch (e: Exception) {
                    LogUtil.e("SecondLoginFragment", "弹窗跳转到用户协议失败", e)
                }
            },
            onPrivacyPolicyClick = {
                try {
                    ARouter.getInstance()
                        .build("/base/web")
                        .withString("url", "https://legal.example/private.html")
                        .withString("title", privacyProtocol)
                        .navigation(context)
                } catch (e: Exception) {
                    LogUtil.e("SecondLoginFragment", "弹窗跳转到隐私政策失败", e)
                }
            },
            onChildrenPrivacyClick = {
                try {
                    ARouter.getInstance()
                        .build("/base/web")
                        .withString("url", "https://legal.example/children.html")
                        .withString("title", childrenProtocol)
                        .navigation(context)
                } catch (e: Exception) {
                    LogUtil.e("SecondLoginFragment", "弹窗跳转到儿童隐私声明失败", e)
                }
            }
        )
    }
    }
}

/**
 * Static sample data; avatarUrl is null to show the avatar's empty state.
 */
@Preview(showBackground = true)
@Composable
private fun SecondLoginScreenPreview() {
    NookclientTheme {
        SecondLoginScreen(
            phone = "13800000000",
            nickname = "测试昵称",
            avatarUrl = null,
            onExitLogin = {},
            onLoginThisAccount = {},
            onUseOtherAccount = {},
            onHelpClick = {}
        )
    }
}

/**
 * Same screen with fixed sample values and no-op callbacks, for use outside a real fragment.
 */
val secondLoginFragmentLambda: @Composable () -> Unit = {
    SecondLoginScreen(
        phone = "13800138000",
        nickname = "NOOK 玩家预览",
        avatarUrl = null,
        onExitLogin = { },
        onLoginThisAccount = { _ -> },
        onUseOtherAccount = { },
        onHelpClick = { }
    )
}

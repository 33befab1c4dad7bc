/*
 * Keeps the signed-in user's token, profile and login history in a multi-process MMKV store, and
 * mirrors login state, nickname and avatar into StateFlows for the UI. saveLogin writes a new
 * session, updateUserInfo patches profile fields without touching the token, and clear or
 * clearForDeactivate wipe the session. Each of these paths also asks UmengPushAliasBinder to
 * delete, sync or clear the push alias, and marks SettingsHeaderAvatarCache stale or clears it.
 * The flows start empty and are not loaded from disk on their own, so refreshLoginState must run
 * before collectors see stored values, while the getters read MMKV directly on every call.
 */
package com.lorvoro.nook_client.login.session

import android.content.Context
import com.lorvoro.nook_client.bootstrap.UmengPushAliasBinder
import com.lorvoro.nook_client.login.data.model.LoginResponse
import com.lorvoro.nook_client.page.evaluation.data.EvaluationDraftRepository
import com.lorvoro.nook_client.settings.SettingsHeaderAvatarCache
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 用户会话管理器
 * 使用 MMKV 存储登录 token 和用户信息，避免重启后丢失
 */
object UserSessionManager {

    /**
     * The last_login_* keys and the agreement flag outlive clear(); every other key is session
     * data that logout removes.
     */
    private const val MMKV_ID = "user_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_PHONE = "phone"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_AVATAR = "avatar"
    private const val KEY_NOOK_NUMBER = "nook_number"
    private const val KEY_LAST_LOGIN_PHONE = "last_login_phone"
    private const val KEY_LAST_LOGIN_NICKNAME = "last_login_nickname"
    private const val KEY_LAST_LOGIN_AVATAR = "last_login_avatar"
    private const val KEY_LOGIN_AGREEMENT_ACCEPTED = "LOGIN_AGREEMENT_ACCEPTED"

    /**
     * 登录状态 Flow
     * UI 层可以通过收集这个 Flow 来响应登录状态的变化
     */
    private val _loginStateFlow = MutableStateFlow(false)
    val loginStateFlow: StateFlow<Boolean> = _loginStateFlow.asStateFlow()

    /**
     * 昵称 Flow
     */
    private val _nicknameFlow = MutableStateFlow<String?>(null)
    val nicknameFlow: StateFlow<String?> = _nicknameFlow.asStateFlow()

    /**
     * 头像 URL Flow
     */
    private val _avatarUrlFlow = MutableStateFlow<String?>(null)
    val avatarUrlFlow: StateFlow<String?> = _avatarUrlFlow.asStateFlow()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later emits still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * 人设图片更新通知 Flow（replay=1，新订阅者也能收到最近一次事件）
     */
    private val _personaImageUpdated = MutableSharedFlow<Unit>(replay = 1)
    val personaImageUpdated: SharedFlow<Unit> = _personaImageUpdated.asSharedFlow()

    /**
     * 通知人设图片已更新
     * 标记头像缓存过期，并发射更新事件
     */
    fun notifyPersonaImageUpdated() {
        SettingsHeaderAvatarCache.markStale()
        // emit is a suspend function and this method is not, so the emit is launched in the scope.
        scope.launch { _personaImageUpdated.emit(Unit) }
    }

    /**
     * Looks the instance up by ID on every call instead of holding one, and MMKV must already be
     * initialized by the time any method here runs.
     */
    private fun mmkv(context: Context) = MMKV.mmkvWithID(MMKV_ID, MMKV.MULTI_PROCESS_MODE)

    /**
     * 初始化登录状态
     * 从 MMKV 读取并更新到 Flow 中
     */
    fun refreshLoginState(context: Context) {
        // Copies stored values into the flows without writing anything, and should be called at
        // startup before the UI collects.
        _loginStateFlow.value = isLoggedIn(context)
        _nicknameFlow.value = mmkv(context).decodeString(KEY_NICKNAME, null)
        _avatarUrlFlow.value = mmkv(context).decodeString(KEY_AVATAR, null)
    }

    /**
     * 登录后保存 token 与用户信息
     */
    fun saveLogin(context: Context, response: LoginResponse) {
        // The previous ID is read before the edit below overwrites it; 0 stands for no stored
        // user.
        val prevUserId = getUserId(context)
        val newUserId = response.userId?.toLong() ?: 0L
        // Example: stored 12 and new 34 counts as a switch, but stored 0 (first login) and new 34
        // does not, so no alias is deleted.
        val isAccountSwitched = prevUserId != 0L && newUserId != 0L && prevUserId != newUserId
        // 切换账号时解绑旧别名
        if (isAccountSwitched) {
            // The old Nook number is read here, before it is removed further down, so its alias
            // can be deleted.
            getNookNumber(context)?.trim()?.takeIf { it.isNotEmpty() }?.let { oldNook ->
                UmengPushAliasBinder.requestDeleteAlias(context, oldNook)
            }
        }
        val prevAvatar = mmkv(context).decodeString(KEY_AVATAR, null)
        val newAvatar = response.userInfo?.avatar
        // Example: same user 34 with a new avatar URL marks the cache stale, and a first login (0
        // to 34) does too.
        if (newUserId != prevUserId || newAvatar != prevAvatar) {
            SettingsHeaderAvatarCache.markStale()
        }
        val nickname = response.userInfo?.nickname
        val avatar = response.userInfo?.avatar
        // Nickname and avatar are written even when null, replacing old values, while the Nook
        // number is handled separately below.
        mmkv(context).edit()
            .putString(KEY_TOKEN, response.token)
            .putInt(KEY_USER_ID, response.userId ?: 0)
            .putString(KEY_PHONE, response.phone)
            .putString(KEY_NICKNAME, nickname)
            .putString(KEY_AVATAR, avatar)
            .putString(KEY_LAST_LOGIN_PHONE, response.phone)
            .putString(KEY_LAST_LOGIN_NICKNAME, nickname)
            .putString(KEY_LAST_LOGIN_AVATAR, avatar)
            .apply()
        // 切换账号时移除本地旧 nookNumber
        if (isAccountSwitched) {
            // Removal comes before the conditional write below, so a switched account with no Nook
            // number ends with none instead of the previous user's.
            mmkv(context).removeValueForKey(KEY_NOOK_NUMBER)
        }
        // 仅当后端返回有效 nookNumber 时才更新本地，否则保留现有值
        val newNookNumber = response.userInfo?.nookNumber?.trim()?.takeIf { it.isNotEmpty() }
        // Example: a Nook number of "  " trims to empty and becomes null, so the stored value is
        // kept for the same user.
        if (newNookNumber != null) {
            mmkv(context).edit().putString(KEY_NOOK_NUMBER, newNookNumber).apply()
        }
        // 更新 Flow
        _loginStateFlow.value = true
        _nicknameFlow.value = nickname
        _avatarUrlFlow.value = avatar
        // 请求 UMeng 别名同步（使用 applicationContext）
        if (newUserId != 0L) {
            // The sync is skipped when the response carries no user ID.
            UmengPushAliasBinder.requestSync(context.applicationContext)
        }
    }

    /**
     * 更新用户信息（不更新 token）
     * 用于更新昵称、头像、Nook 号等信息
     */
    fun updateUserInfo(
        context: Context,
        nickname: String?,
        avatarUrl: String?,
        nookNumber: String? = null
    ) {
        // Blank input becomes null, so an empty nickname erases the stored one, while an empty
        // avatar leaves the stored avatar as it was.
        val safeNickname = nickname?.takeIf { it.isNotBlank() }
        val safeAvatar = avatarUrl?.takeIf { it.isNotBlank() }
        val prevAvatar = mmkv(context).decodeString(KEY_AVATAR, null)
        // The old Nook number is read before the editor writes, so an alias change can be
        // detected.
        val oldNookNumber = mmkv(context).decodeString(KEY_NOOK_NUMBER, null)?.trim()?.takeIf { it.isNotEmpty() }
        val editor = mmkv(context).edit()
            .putString(KEY_NICKNAME, safeNickname)
        if (safeAvatar != null) {
            editor.putString(KEY_AVATAR, safeAvatar)
            if (safeAvatar != prevAvatar) {
                SettingsHeaderAvatarCache.markStale()
            }
        }
        // 同步更新登录历史中的昵称和头像
        if (safeNickname != null) {
            editor.putString(KEY_LAST_LOGIN_NICKNAME, safeNickname)
        }
        if (safeAvatar != null) {
            editor.putString(KEY_LAST_LOGIN_AVATAR, safeAvatar)
        }
        // A null argument leaves the Nook number alone, while a blank one erases it. Example:
        // stored "A1" and new " B2 " deletes alias A1 and stores "B2"; new "" stores null and
        // deletes nothing.
        if (nookNumber != null) {
            val newNookTrimmed = nookNumber.trim().takeIf { it.isNotEmpty() }
            // 如果 nookNumber 变化了，需要在 UMeng 删除旧别名
            if (newNookTrimmed != null && oldNookNumber != null && newNookTrimmed != oldNookNumber) {
                UmengPushAliasBinder.requestDeleteAlias(context, oldNookNumber)
            }
            // 写入新的 Nook 号（空白时写入 null）
            editor.putString(KEY_NOOK_NUMBER, newNookTrimmed)
        }
        editor.apply()
        _nicknameFlow.value = safeNickname
        if (safeAvatar != null) {
            _avatarUrlFlow.value = safeAvatar
        }
        // The alias is only synced while a token is stored.
        if (isLoggedIn(context)) UmengPushAliasBinder.requestSync(context)
    }

    /**
     * A blank token counts as logged out.
     */
    fun isLoggedIn(context: Context): Boolean =
        !mmkv(context).decodeString(KEY_TOKEN, null).isNullOrBlank()

    fun getNickname(context: Context): String? =
        mmkv(context).decodeString(KEY_NICKNAME, null)

    fun getAvatarUrl(context: Context): String? =
        mmkv(context).decodeString(KEY_AVATAR, null)

    fun getToken(context: Context): String? =
        mmkv(context).decodeString(KEY_TOKEN, null)

    fun getPhone(context: Context): String? =
        mmkv(context).decodeString(KEY_PHONE, null)

    // 登录历史（登出后仍保留）
    fun hasLoggedInBefore(context: Context): Boolean =
        !getLastLoginPhone(context).isNullOrBlank()

    fun getLastLoginPhone(context: Context): String? =
        mmkv(context).decodeString(KEY_LAST_LOGIN_PHONE, null)

    fun getLastLoginNickname(context: Context): String? =
        mmkv(context).decodeString(KEY_LAST_LOGIN_NICKNAME, null)

    /**
     * Falls back to the current avatar when no history avatar was stored.
     */
    fun getLastLoginAvatarUrl(context: Context): String? =
        mmkv(context).decodeString(KEY_LAST_LOGIN_AVATAR, null)
            ?: mmkv(context).decodeString(KEY_AVATAR, null)

    fun isLoginAgreementAccepted(context: Context): Boolean =
        mmkv(context).decodeBool(KEY_LOGIN_AGREEMENT_ACCEPTED, false)

    fun setLoginAgreementAccepted(context: Context, accepted: Boolean) {
        mmkv(context).encode(KEY_LOGIN_AGREEMENT_ACCEPTED, accepted)
    }

    /**
     * The ID is stored as an Int and widened here, and 0 means no user.
     */
    fun getUserId(context: Context): Long =
        mmkv(context).decodeInt(KEY_USER_ID, 0).toLong()

    fun getNookNumber(context: Context): String? =
        mmkv(context).decodeString(KEY_NOOK_NUMBER, null)

    fun clear(context: Context) {
        // 清空前请求 UMeng 解绑别名
        UmengPushAliasBinder.requestClear(context)
        SettingsHeaderAvatarCache.clear()
        // The user ID is read before the wipe so that user's evaluation drafts can be cleared.
        val userId = getUserId(context)
        EvaluationDraftRepository.clearAllForUser(context, userId)
        // Login history and the agreement flag are copied out before the wipe and written back
        // afterwards, so the login screen can still show the last account.
        val lastLoginPhone = mmkv(context).decodeString(KEY_LAST_LOGIN_PHONE, null)
        val lastLoginNickname = mmkv(context).decodeString(KEY_LAST_LOGIN_NICKNAME, null)
        val lastLoginAvatar = mmkv(context).decodeString(KEY_LAST_LOGIN_AVATAR, null)
        val loginAgreementAccepted = isLoginAgreementAccepted(context)
        mmkv(context).edit().clear().apply()
        // The flows are reset so collectors switch to the logged-out state.
        _loginStateFlow.value = false
        _nicknameFlow.value = null
        _avatarUrlFlow.value = null
        // 保留登录历史和协议同意状态
        mmkv(context).edit()
            .putString(KEY_LAST_LOGIN_PHONE, lastLoginPhone)
            .putString(KEY_LAST_LOGIN_NICKNAME, lastLoginNickname)
            .putString(KEY_LAST_LOGIN_AVATAR, lastLoginAvatar)
            .apply()
        mmkv(context).encode(KEY_LOGIN_AGREEMENT_ACCEPTED, loginAgreementAccepted)
    }

    /**
     * Unlike clear, this also drops the login history and the agreement flag, so nothing of the
     * account stays on the device.
     */
    fun clearForDeactivate(context: Context) {
        UmengPushAliasBinder.requestClear(context)
        SettingsHeaderAvatarCache.clear()
        val userId = getUserId(context)
        EvaluationDraftRepository.clearAllForUser(context, userId)
        mmkv(context).edit().clear().apply()
        _loginStateFlow.value = false
        _nicknameFlow.value = null
        _avatarUrlFlow.value = null
    }
}

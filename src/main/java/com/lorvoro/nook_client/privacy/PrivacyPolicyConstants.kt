package com.lorvoro.nook_client.privacy

/**
 * 隐私政策状态常量定义
 */
object PrivacyPolicyConstants {

    /**
     * 保存用户是否已经同意隐私政策的 SharedPreferences 名称
     */
    const val PREFS_NAME = "app_prefs"

    /**
     * 隐私政策弹窗是否应该显示的 key（true 表示用户已同意）
     */
    const val PRIVACY_DIALOG_SHOW = "PRIVACY_DIALOG_SHOW"
}

/*
 * Fixed external page URLs held as compile-time constants and referenced by name elsewhere.
 */
package com.lorvoro.nook_client.login.data.model

/**
 * H5 页面地址。
 */
object H5Pages {
    const val AGREEMENT = "https://app-portal.example/user.html"//  用户协议
    const val PRIVACY = "https://app-portal.example/private.html" //隐私政策
    /** 奖励反馈表单（外链） */
    const val REWARD_FEEDBACK = "https://forms.example/share/base/form/form-placeholder"
    const val HELP_CENTER_URL = "https://app-portal.example/help-qa.html" //帮助中心
    // 帖子 UGC 公约
    const val UGC_POLICY = "https://app-portal.example/ugc_policy.html"
    const val CHILD_PRIVACY_POLICY_URL = "https://app-portal.example/children.html"
    // 备案
    const val ICP_FILING = "https://beian.miit.gov.cn/#/home"
    /**
     * Both entries point at beian.miit.gov.cn: ICP_FILING adds the #/home fragment, and this one
     * is the site root.
     */
    const val RECORD_INFO = "https://beian.miit.gov.cn/"
}

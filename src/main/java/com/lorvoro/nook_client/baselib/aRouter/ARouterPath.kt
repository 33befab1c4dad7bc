/*
 * Central table of ARouter route strings shared across modules; each constant is both the path a
 * destination registers under and the path callers navigate to, so a value must match its target's
 * route annotation exactly.
 */
package com.lorvoro.nook_client.baselib.aRouter

object ARouterPath {

    /** 播放页 */
    const val PAGE_VIDEO_PLAYER = "/player/main"
    /**
     * The first segment of each path is its ARouter group, so the player, camera and videoEditor
     * routes each form their own group while most pages share the app group.
     */
    const val PAGE_CAMERA = "/camera/main"
    const val PAGE_VIDEO_EDITOR = "/videoEditor/main"
    /**
     * ARouter matches the whole path string, so this and the mbti-result share path are
     * independent routes, not children of the shorter paths they start with.
     */
    const val PAGE_QR_CODE = "/app/main/qrCode"
    /** 通用 WebView 页 */
    const val PAGE_WEBVIEW = "/base/web"

    /** 登录页 */
    const val PAGE_APP_LOGIN = "/app/login"
    /** 报告页 */
    const val PAGE_APP_REPORT = "/app/report"
    /** 能量页 */
    const val PAGE_APP_ENERGY = "/app/energy"

    /** 主页面 */
    const val PAGE_APP_MAIN = "/app/main"
    /** 聊天机器人页 */
    const val PAGE_CHATBOT = "/app/chatbot"

    /** 个人主页 */
    const val PAGE_APP_PROFILE = "/app/profile"

    /** 设置页 */
    const val PAGE_APP_SETTINGS = "/app/settings"
    /** 评测问卷页 */
    const val PAGE_APP_EVALUATION = "/app/evaluation"
    /** 评测选项页 */
    const val PAGE_APP_EVALUATION_OPTIONS = "/app/evaluation/options"
    const val PAGE_APP_ALGORITHM_ANNOUNCEMENT = "/app/algorithm_announcement"
    const val PAGE_APP_GOAL_PLAN = "/app/goal_plan"
    /** 新建档案页 */
    const val PAGE_APP_ONBOARDING_V2 = "/app/onboarding_v2"
    /** 玩家头像展示页 */
    const val PAGE_PLAYER_AVATAR = "/app/player_avatar"
    /** 帖子详情 */
    const val PAGE_APP_POST_DETAIL = "/app/post_detail"

    /** 进入任务详情页的路由。 */
    const val PAGE_APP_TASK_DETAIL = "/app/task_detail"
    /** 进入经历详情页的路由。 */
    const val PAGE_APP_EXPERIENCE_DETAIL = "/app/experience_detail"

    /** 任务历史回顾页 */
    const val PAGE_HISTORY_REVIEW = "/app/history_review"
    /** 关于 Nook 页 */
    const val PAGE_APP_ABOUT_NOOK = "/app/about_nook"
    /** MBTI 结果页 */
    const val PAGE_APP_MBTI_RESULT = "/app/mbti-result"

    /** MBTI 结果分享页 */
    const val PAGE_APP_MBTI_RESULT_SHARE = "/app/mbti-result/share"

    /** 我的页 */
    const val PAGE_APP_MINE = "/app/mine"

     const val PAGE_VERIFY_IDENTITY = "/app/verify_identity"

    const val PAGE_FILE_PICKER_DEMO = "/app/file_picker_demo"
    
    // 注销账号页
    const val PAGE_CANCEL_ACCOUNT = "/app/cancel_account"
    
    // 帮助与客服页
    const val PAGE_HELP_AND_CUSTOMER = "/app/help_customer"

    // 青少年模式页
    const val PAGE_APP_TEEN_MODE = "/app/teen_mode"

    /**
     * Separate route from PAGE_APP_TEEN_MODE, so the two pages are reached and registered
     * independently.
     */
    const val PAGE_APP_TEEN_MODE_CLOSE = "/app/teen_mode_close"

    // 收藏中心
    const val PAGE_FAVORITES_CENTER = "/app/favorites_center"

    // 消息通知中心
    const val PAGE_NOTIFICATION_CENTER = "/app/notification_center"

    // 扫码
    const val PAGE_QR_CODE_SCAN = "/app/qr_scan"
}

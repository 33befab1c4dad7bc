package com.lorvoro.nook_client.share

/** 分享平台 */
enum class SharePlatform {
    /** WeChat */
    wechatSession,
    /** WeChat 朋友圈 */
    wechatTimeline,
    /** QQ */
    qq,
    /** QQ 空间 */
    qzone,
}

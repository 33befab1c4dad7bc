package com.lorvoro.nook_client.share

/** 分享的内容类型 */
enum class ShareContentType {
    /** 链接分享 */
    web,
    /** 纯图片分享 */
    image,
    /** 纯文本分享 */
    text,
}

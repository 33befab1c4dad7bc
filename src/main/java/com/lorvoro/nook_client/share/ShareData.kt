package com.lorvoro.nook_client.share

/**
 * 分享数据体系
 *
 * 用 data class + 工厂方法实现伪联合类型，按 [type] 区分使用的字段
 *
 * - [channel] 为 App 内的二级分组，会拼到 share 链接之后
 */
data class ShareData(
    /** 分享的内容类型 */
    val type: ShareContentType,
    /** 链接地址 */
    val url: String? = null,
    /** 标题 */
    val title: String? = null,
    /** 描述 */
    val desc: String? = null,
    /** 文本内容 */
    val text: String? = null,
    /** 缩略图 ByteArray */
    val thumbBytes: ByteArray? = null,
    /** 缩略图 Path */
    val thumbPath: String? = null,
    /** 缩略图 URL */
    val thumbUrl: String? = null,
    /** 图片 ByteArray */
    val imageBytes: ByteArray? = null,
    /** 图片 Path */
    val imagePath: String? = null,
    /** 图片 URL */
    val imageUrl: String? = null,
    /** App 内二级分组 */
    val channel: String? = null,
) {
    /**
     * 返回实际分享用的 URL：若有 [channel] 则拼到 url 之后
     */
    fun resolvedUrl(): String? {
        // Image and text shares have no url, so their channel is never used.
        val base = url ?: return null
        // An empty channel is treated as absent; url "a/share" with channel "home" gives
        // "a/share/home".
        return if (!channel.isNullOrEmpty()) "$base/$channel" else base
    }

    /**
     * Each factory fills only the fields its type reads and leaves the others null.
     */
    companion object {
        /**
         * 链接分享
         * @param channel App 内二级分组，会拼到链接之后
         */
        fun web(
            url: String,
            title: String? = null,
            desc: String? = null,
            thumbBytes: ByteArray? = null,
            thumbPath: String? = null,
            thumbUrl: String? = null,
            channel: String? = null,
        ) = ShareData(type = ShareContentType.web, url = url, title = title, desc = desc, thumbBytes = thumbBytes, thumbPath = thumbPath, thumbUrl = thumbUrl, channel = channel)

        /**
         * 纯图片分享
         * @param channel App 内二级分组
         */
        fun image(bytes: ByteArray? = null, path: String? = null, url: String? = null, channel: String? = null) =
            ShareData(type = ShareContentType.image, imageBytes = bytes, imagePath = path, imageUrl = url, channel = channel)

        /**
         * 纯文本分享
         * @param channel App 内二级分组
         */
        fun text(text: String, channel: String? = null) =
            ShareData(type = ShareContentType.text, text = text, channel = channel)
    }
}

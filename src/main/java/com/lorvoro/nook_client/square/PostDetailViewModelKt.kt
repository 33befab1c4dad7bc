@file:JvmName("PostDetailViewModelKt")

package com.lorvoro.nook_client.square

/**
 * 列表 Item 转详情数据模型
 */
internal fun CommunityPostItemKt.toPostDetail(): PostDetailKt =
    PostDetailKt(
        id = id,
        title = title ?: "",
        content = content ?: "",
        authorId = userId ?: 0L,
        authorName = userInfo?.nickname ?: "用户昵称",
        authorAvatar = userInfo?.avatarUrl,
        likes = likeCount,
        comments = comments,
        realmName = realmName,
        taskId = taskId,
        taskReward = taskReward,
        phaseTitle = phaseTitle,
        postedAt = postedAt,
        userInfo = userInfo,
        mediaType = mediaType
    )

/**
 * 将 cover 字段（逗号分隔的 URL）解析为 PostDetailFileItemKt 列表，保留顺序
 */
internal fun parseCoverToFiles(cover: String): List<PostDetailFileItemKt> =
    cover.split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .mapIndexed { index, url -> PostDetailFileItemKt(imageUrl = url, sortOrder = index) }

/*
 * Maps community API responses into the app's display models. Posts become list items or detail
 * models, nested user info becomes a user model, and media entries become detail file items. Each
 * mapper fills selected nullable fields with defaults and passes the others through unchanged.
 */
@file:JvmName("CommunityContentApiKt")

package com.lorvoro.nook_client.square

/**
 * PostsByIds 接口
 */
internal fun CommunityPostItemResponse.toDomain(): CommunityPostItemKt{
    // Here only postedAt gets a default, an empty string. Every other field is copied as is, and a
    // null userInfo stays null.
    return CommunityPostItemKt(id = id,
        title = title,
        content = content,
        userId = userId,
        cover = cover,
        rate = rate,
        likeCount = likeCount,
        comments = comments,
        realmId = realmId,
        realmName = realmName,
        taskId = taskId,
        taskReward = taskReward,
        phaseTitle = phaseTitle,
        taskContent = taskContent,
        userInfo = userInfo?.toDomain(),
        postedAt = postedAt?:"",
        mediaType = mediaType)
}

internal fun CommunityUserInfoResponse.toDomain(): CommunityUserInfoKt{
    return CommunityUserInfoKt(id = id, nickname = nickname, avatarUrl = avatarUrl)
}

/**
 * PostDetailPage 接口
 */
internal fun CommunityPostItemResponse.toPostDetail(): PostDetailKt {
    // The detail model gets more defaults: title, content and postedAt fall back to an empty
    // string, a missing userId becomes 0, and a missing nickname becomes a fixed placeholder,
    // while authorAvatar can still be null.
    return PostDetailKt(id = this.id,
        title = this.title?:"",
        content =  this.content?:"",
        authorId = this.userId?:0,
        authorName = this.userInfo?.nickname?:"用户昵称",
        likes = this.likeCount,
        comments = this.comments,
        authorAvatar = this.userInfo?.avatarUrl,
        realmName = this.realmName,
        taskId = this.taskId,
        taskReward = this.taskReward,
        phaseTitle = this.phaseTitle,
        postedAt = this.postedAt?:"",
        userInfo = this.userInfo?.toDomain(),
        mediaType = this.mediaType
    )
}

/**
 * videosInfo 接口响应映射
 */
internal fun VideosInfoItemResponse.toFileItem(): PostDetailFileItemKt = PostDetailFileItemKt(
    imageUrl = imageUrl ?: "",
    sortOrder = sortOrder,
    type = type,
    videoUrl = videoUrl
)

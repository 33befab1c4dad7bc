@file:JvmName("CommunityContentApiKt")

package com.lorvoro.nook_client.square

/**
 * PostsByIds 接口
 */
internal fun CommunityPostItemResponse.toDomain(): CommunityPostItemKt{
    // Only postedAt gets a fallback (empty string). Other fields keep their nullability, and
    // likeCount is exposed as like.
    return CommunityPostItemKt(id = id,
        title = title,
        content = content,
        userId = userId,
        cover = cover,
        rate = rate,
        like = likeCount,
        comments = comments,
        realmId = realmId,
        realmName = realmName,
        taskId = taskId,
        taskReward = taskReward,
        phaseTitle = phaseTitle,
        taskContent = taskContent,
        user = userInfo?.toDomain(),
        postedAt = postedAt?:"",
        mediaType = mediaType)
}

internal fun CommunityUserInfoResponse.toDomain(): CommunityUserInfoKt{
    // isFollowed is always false here, whatever the response holds.
    return CommunityUserInfoKt(id = id, nickname = nickname, avatarUrl = avatarUrl, isFollowed = false)
}

/**
 * PostDetailPage 接口
 */
internal fun CommunityPostItemResponse.toPostDetail(): PostDetailKt {
    // Missing values get fallbacks: an empty title, content and postedAt, a userId of 0, and a
    // placeholder nickname when userInfo or its nickname is null.
    return PostDetailKt(id = this.id,
        title = this.title?:"",
        content =  this.content?:"",
        userId = this.userId?:0,
        nickname = this.userInfo?.nickname?:"用户昵称",
        likeCount = this.likeCount,
        comments = this.comments,
        image = this.userInfo?.avatarUrl,
        categories = this.realmName,
        taskTitle = this.taskId,
        taskReward = this.taskReward,
        taskContent = this.phaseTitle,
        postedAt = this.postedAt?:"",
        user = this.userInfo?.toDomain(),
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

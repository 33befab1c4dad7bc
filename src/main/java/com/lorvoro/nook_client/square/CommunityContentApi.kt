package com.lorvoro.nook_client.square

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 社区内容相关接口
 */
interface CommunityContentApi {
    /**
     * 文件信息
     */
    @GET("api/content/videosInfo")
    suspend fun videosInfo(
        @Query("vids") vids: Long
    ): StatusDataResponse<List<VideosInfoItemResponse>>

    /**
     * 分圈帖子列表
     */
    @GET("api/content/getPostsByRealmId")
    suspend fun getPostsByRealmId(
        @Query("realmId") realmId: Long? = null,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): StatusDataResponse<List<CommunityPostItemResponse>>


    /**
     * 分圈分期帖子列表
     */
    @GET("api/posts/postsByIds")
    suspend fun postsByIds(
        @Query("vids") vids: Long
    ): StatusDataResponse<List<CommunityPostItemResponse>>
}

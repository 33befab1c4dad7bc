/*
 * Declares suspending data operations for realms, paged posts by realm, post details and today's
 * tasks; implementations choose the data source.
 */
package com.lorvoro.nook_client.square

interface SquareRepository {
    suspend fun getRealmList(): List<RealmItemKt>
    
    suspend fun getPostsByRealmId(
        realmId: Long? = null,
        page: Int,
        pageSize: Int
    ): PostsByRealmResultKt

    suspend fun getPostDetail(postId: Long): PostDetailResultKt
    
    /**
     * 获取今日任务列表
     */
    suspend fun getTodayTasks(): List<TodayTaskItemKt>
}

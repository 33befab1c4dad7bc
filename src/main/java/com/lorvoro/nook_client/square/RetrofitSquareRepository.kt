/*
 * Serves square data: the realm list and today's tasks come only from the mock repository that
 * ApiMockProvider supplies, while the posts list and post detail call CommunityContentApi. The
 * posts list falls back to the mock, then to an empty page, when the call throws, fails or returns
 * no data. Post detail runs its two requests concurrently on the IO dispatcher and merges the
 * results.
 */
package com.lorvoro.nook_client.square

import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.config.ApiMockProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * 广场数据仓库（Retrofit 版，Kotlin）：领域列表、今日任务只取 mock；帖子列表与帖子详情走接口。
 * 帖子列表请求异常、失败或无数据 → mock。
 */
class RetrofitSquareRepository(
    private val api: CommunityContentApi = HttpRequest.create(CommunityContentApi::class.java),
) : SquareRepository {
    /**
     * Null when ApiMockProvider supplies no mock; the fallbacks then yield empty results.
     */
    private val mock: SquareRepository? = ApiMockProvider.getMockSquareRepository()

    override suspend fun getRealmList(): List<RealmItemKt> =
        mock?.getRealmList() ?: emptyList()
    override suspend fun getTodayTasks(): List<TodayTaskItemKt> =
        mock?.getTodayTasks() ?: emptyList()

    override suspend fun getPostsByRealmId(
        realmId: Long?,
        page: Int,
        pageSize: Int,
    ): PostsByRealmResultKt {
        val response =
            runCatching {
                api.getPostsByRealmId(realmId, page, pageSize)
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        if (response != null &&
            response.isSuccess &&
            !response.data.isNullOrEmpty()
        ) {
            val list = response.data!!.map { it.toDomain() }
            // A full page implies more pages: with pageSize 20, 20 items give true and 19 give
            // false.
            val hasMore = list.size >= pageSize
            return PostsByRealmResultKt(list, hasMore)
        }
        return mock?.getPostsByRealmId(realmId, page, pageSize)
            ?: PostsByRealmResultKt(emptyList(), false)
    }

    override suspend fun getPostDetail(postId: Long): PostDetailResultKt =
        withContext(Dispatchers.IO) {
            val videosDeferred =
                async {
                    runCatching { api.videosInfo(postId) }.getOrNull()
                }
            val postDeferred =
                async {
                    runCatching { api.postsByIds(postId) }.getOrNull()
                }
            // Both requests are already running, so awaiting them in turn costs only the slower
            // one's time.
            val videosResponse = videosDeferred.await()
            val postResponse = postDeferred.await()
            // A failed or absent video response gives an empty list; items with blank image URLs
            // are dropped and the rest are ordered by sortOrder.
            val photoList =
                (videosResponse?.takeIf { it.isSuccess }?.data ?: emptyList())
                    .map { it.toFileItem() }
                    .filter { item -> item.imageUrl.isNotBlank() }
                    .sortedBy { item -> item.sortOrder }
            // Only the first post of a successful response is used; otherwise post stays null.
            val post = postResponse?.takeIf { it.isSuccess }?.data?.firstOrNull()?.let { it.toPostDetail() }
            // 有效 postId 却取不到帖子时标记为 true
            val hasMore = post == null && postId > 0
            PostDetailResultKt(post, photoList, hasMore)
        }
}

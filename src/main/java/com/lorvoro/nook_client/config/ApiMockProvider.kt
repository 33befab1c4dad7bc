/*
 * Holds one nullable mock-response function per page or feature, and every function here currently
 * returns null, so no mock data is supplied. Each page's mock lives in its own function, so
 * returning a built response from one function changes only that page's mock and leaves the others
 * untouched. The return types reuse the real response models, so a mock has the same shape as a
 * server reply.
 */
package com.lorvoro.nook_client.config

import com.lorvoro.nook_client.login.data.model.ApiResponse
import com.lorvoro.nook_client.page.favorites.data.FavoritePageData
import com.lorvoro.nook_client.page.online.data.model.PersonalTaskByDate
import com.lorvoro.nook_client.page.online.data.model.PersonalTaskDateRange
import com.lorvoro.nook_client.page.online.data.model.TalentApiResponse
import com.lorvoro.nook_client.page.online.data.model.UserProfile
import com.lorvoro.nook_client.page.online.data.model.UserTaskPersonalDetail
import com.lorvoro.nook_client.square.SquareRepository

/**
 * Mock 数据统一管理处
 *
 * 每个页面的 mock 数据独立管理，互不干扰。
 * 当前所有页面均禁用 mock（不接入服务器），方法返回 null。
 *
 * 启用某个页面的 mock：
 *   1. 在对应方法中返回 mock 响应对象
 */
object ApiMockProvider {

    // ── SquareWidget（广场）──────────────────────────────────
    fun getMockSquareRepository(): SquareRepository? = null

    // ── GetTaskDetail（任务详情）────────────────────────────
    fun getTaskDetailMock(): ApiResponse<UserTaskPersonalDetail>? = null

    // ── UserTalentHomePage ─────────────────────────────────
    fun getUserTalentMock(): TalentApiResponse? = null

    // ── User Profile（用户资料）─────────────────────────────
    fun getProfileMock(): ApiResponse<UserProfile>? = null

    // ── Favorites（收藏列表）────────────────────────────
    fun getFavoritesPageMock(pageNumber: Int, pageSize: Int): ApiResponse<FavoritePageData>? = null

    // ── Task Schedule（任务日历） ───────────────────────
    fun getDateRangeMock(): ApiResponse<PersonalTaskDateRange>? = null
    /**
     * The task schedule has two separate mocks, one for the date range and one for a single date,
     * so each can be enabled on its own.
     */
    fun getByDateMock(): ApiResponse<PersonalTaskByDate>? = null
}

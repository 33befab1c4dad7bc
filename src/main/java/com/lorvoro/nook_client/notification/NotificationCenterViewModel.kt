/*
 * Loads the user's SYSTEM_NOTICE records from SystemPushDao in pages of 20 and publishes them as a
 * StateFlow of UI models for the notification screen. On construction it loads page one and starts
 * collecting the socket client's notifications. Each pushed SYSTEM_NOTICE is saved through the
 * DAO, and page one is reloaded, replacing the list. A Mutex serializes page loads, so currentPage
 * and hasMore change only inside one load at a time.
 */
package com.lorvoro.nook_client.notification

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.baselib.agentsocket.domain.NotificationEvent
import com.lorvoro.nook_client.login.session.UserSessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 系统通知页 ViewModel.
 * 从数据库读取 SYSTEM_NOTICE 类型消息，WS 收到新通知时实时刷新.
 */
class NotificationCenterViewModel(application: Application) : AndroidViewModel(application) {

    private val wsClient = (application as NookApplication).wsClient
    private val appContext = application.applicationContext

    // ==================== 系统通知 ====================
    private val _systemNotifications = MutableStateFlow<List<SystemNotificationUiModel>>(emptyList())
    val systemNotifications: StateFlow<List<SystemNotificationUiModel>> = _systemNotifications.asStateFlow()

    /**
     * These paging cursor fields are read and written by the two loaders only while holding
     * pageMutex.
     */
    private var currentPage = 1
    private val pageSize = 20
    private var hasMore = true
    private val pageMutex = Mutex()

    init {
        // 从数据库加载系统通知列表（第一页）
        viewModelScope.launch {
            loadFirstPage()
        }

        // 观察 WS 新系统通知
        observeNotifications()
    }

    private fun observeNotifications() {
        viewModelScope.launch {
            wsClient.notifications.collect { event ->
                if (event.businessType == "SYSTEM_NOTICE") {
                    handleSystemNotification(event)
                }
            }
        }
    }

    /**
     * 从数据库加载系统通知第一页.
     */
    private suspend fun loadFirstPage() = pageMutex.withLock {
        val userId = UserSessionManager.getUserId(appContext)
        currentPage = 1
        val records = SystemPushDao.systemPushList(
            userId = userId,
            pageNumber = currentPage,
            pageSize = pageSize,
            businessType = "SYSTEM_NOTICE"
        )
        // A full page means more may exist: 20 records sets hasMore to true, 19 sets it to false.
        // When the total is an exact multiple of 20, one extra query returns empty and sets it
        // false.
        hasMore = records.size >= pageSize
        _systemNotifications.value = records.map { it.toUiModel() }
    }

    /**
     * 加载下一页系统通知并追加到列表.
     */
    fun loadMore() {
        // hasMore is read before taking the lock, so it reflects the last completed load.
        if (!hasMore) return
        viewModelScope.launch { pageMutex.withLock {
            val userId = UserSessionManager.getUserId(appContext)
            currentPage++
            val records = SystemPushDao.systemPushList(
                userId = userId,
                pageNumber = currentPage,
                pageSize = pageSize,
                businessType = "SYSTEM_NOTICE"
            )
            hasMore = records.size >= pageSize
            // update appends to whatever list is current when the lock-held load finishes, after
            // any read marks already applied.
            _systemNotifications.update { current ->
                current + records.map { it.toUiModel() }
            }
        } }
    }

    /**
     * WS 实时收到系统通知 — 保存到本地 DB 并刷新第一页列表.
     */
    private suspend fun handleSystemNotification(event: NotificationEvent) {
        val userId = UserSessionManager.getUserId(appContext)
        SystemPushDao.saveSystemPushMsg(userId, event.message, event.businessType)
        // 刷新第一页
        loadFirstPage()
    }

    fun markAsRead(localId: Long) {
        viewModelScope.launch {
            // A negative id skips the DAO write, but the in-memory item with that id is still
            // shown as read.
            if (localId >= 0) {
                SystemPushDao.updateSystemPushReaded(localId, 1)
            }
            _systemNotifications.update { list ->
                list.map { if (it.id == localId) it.copy(isRead = true) else it }
            }
        }
    }
}

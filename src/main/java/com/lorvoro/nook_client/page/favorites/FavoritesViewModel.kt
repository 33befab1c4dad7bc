/*
 * Holds a paged favorites list with remove and retitle actions on it. List state is exposed as a
 * StateFlow, and one-shot toast outcomes go out as a SharedFlow. Every load goes through
 * loadFavoritesPage: it calls a questionnaire-only endpoint while the filter is "QUESTIONNAIRE"
 * and the mixed endpoint otherwise. Responses are mapped to FavoriteItemUiModel and combined with
 * the current list by mergeFavorites. currentSourceType and loadGeneration are shared by both
 * loaders, and a filter change into or out of the questionnaire type bumps the generation so that
 * responses to earlier requests are dropped.
 */
package com.lorvoro.nook_client.page.favorites

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.chatbot.DecisionCardFavoriteEventBus
import com.lorvoro.nook_client.page.favorites.data.FavoriteContentItem
import com.lorvoro.nook_client.page.favorites.data.QuestionnaireFavoriteListItem
import com.lorvoro.nook_client.page.favorites.data.UpdateChatFavoriteTitleRequest
import com.lorvoro.nook_client.page.favorites.data.UpdateDecisionCardTitleRequest
import com.lorvoro.nook_client.page.favorites.data.UserFavoritesApi
import com.lorvoro.nook_client.page.mbti_result.QuestionnaireFavoriteEventBus
import com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalApi
import com.lorvoro.nook_client.page.online.data.model.TaskRewardItem
import java.lang.reflect.Type
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FavoritesViewModel(application: Application) : AndroidViewModel(application) {

    private val favoritesApi = HttpRequest.create(UserFavoritesApi::class.java)
    private val taskApi = HttpRequest.create(UserTaskPersonalApi::class.java)

    // 缓存 Gson 和类型
    private val rewardGson = Gson()
    /**
     * The anonymous TypeToken subclass keeps the List<TaskRewardItem> element type at runtime, so
     * Gson builds TaskRewardItem objects rather than untyped maps; it is built once and reused by
     * parseRewardAmount.
     */
    private val rewardListType: Type = object : TypeToken<List<TaskRewardItem>>() {}.type

    private val _uiState = MutableStateFlow(FavoritesUiState())
    val uiState = _uiState.asStateFlow()
    /**
     * With no replay and no buffer, an emit made while nothing collects returns at once and the
     * event is lost; while a collector is active, emit suspends until that collector takes it.
     */
    private val _toastEvent = MutableSharedFlow<FavoritesToastEvent>()
    val toastEvent: SharedFlow<FavoritesToastEvent> = _toastEvent.asSharedFlow()

    /**
     * Null until a filter is first set; the code only ever compares it with "QUESTIONNAIRE".
     */
    private var currentSourceType: String? = null
    /**
     * Changed only by setSelectedSourceType; each loader copies it at launch and discards its
     * response if the value has moved on meanwhile.
     */
    private var loadGeneration = 0

    init {
        viewModelScope.launch {
            // This collector lives as long as viewModelScope; the event payload is ignored and
            // only triggers a first-page reload while the questionnaire filter is active.
            QuestionnaireFavoriteEventBus.events.collect {
                if (currentSourceType == "QUESTIONNAIRE") {
                    refreshFavorites()
                }
            }
        }
    }

    /**
     * A refresh does not bump loadGeneration, so two overlapping refreshes both write their
     * result, and the later-finishing one wins.
     */
    fun refreshFavorites() {
        loadFavoritesPage(pageNumber = 1, reset = true)
    }

    fun loadMoreFavorites() {
        val currentState = _uiState.value
        // Skips the request while any load is running or after the last page, so one scroll
        // position cannot fetch the same page twice.
        if (currentState.loading || currentState.loadingMore || !currentState.hasMore) return
        loadFavoritesPage(pageNumber = currentState.nextPage, reset = false)
    }

    /** 切换当前筛选类型；进入或离开问卷类型时重置列表并重新加载首页 */
    fun setSelectedSourceType(sourceType: String?) {
        val oldType = currentSourceType
        if (oldType == sourceType) return
        // 仅在进入或离开问卷类型时重新加载
        val shouldLoad = (oldType == "QUESTIONNAIRE") != (sourceType == "QUESTIONNAIRE")
        currentSourceType = sourceType
        if (shouldLoad) {
            // Bumped before the new request, so a page still in flight for the previous filter is
            // discarded when it returns.
            loadGeneration++
            _uiState.update { it.copy(items = emptyList(), hasMore = true, nextPage = 1) }
            loadFavoritesPage(pageNumber = 1, reset = true)
        }
    }

    fun removeFavorite(item: FavoriteItemUiModel) {
        viewModelScope.launch {
            // runCatching turns a thrown network error into null, and any unknown sourceType also
            // yields null, so both end in the failure toast. A sourceId that is not a number ends
            // the coroutine through return@launch, with no request and no toast.
            val result = runCatching {
                when (item.sourceType) {
                    "CONTENT_MARK" -> favoritesApi.deleteChatFavorite(
                        item.sourceId.toLongOrNull() ?: return@launch
                    )
                    "DECISION_CARD" -> favoritesApi.deleteDecisionCardFavorite(
                        item.sourceId.toLongOrNull() ?: return@launch
                    )
                    "TASK" -> taskApi.deleteFavorite(
                        item.sourceId.toLongOrNull() ?: return@launch
                    )
                    "QUESTIONNAIRE" -> favoritesApi.deleteQuestionnaireFavorite(
                        item.sourceId.toLongOrNull() ?: return@launch
                    )
                    else -> null
                }
            }.getOrNull()
            // Success needs both a response and its isSuccess flag.
            val ok = result != null && result.isSuccess
            if (ok) {
                // An item is identified by its sourceType and sourceId together, the same pair
                // mergeFavorites uses for de-duplication.
                _uiState.update { state ->
                    state.copy(
                        items = state.items.filterNot {
                            it.sourceType == item.sourceType && it.sourceId == item.sourceId
                        }
                    )
                }
                if (item.sourceType == "DECISION_CARD") {
                    // Other decision-card views are told the card is no longer favorited, but only
                    // after the server accepted the delete.
                    item.sourceId.toLongOrNull()?.let { id ->
                        DecisionCardFavoriteEventBus.emit(id, isFavorited = false)
                    }
                }
                _toastEvent.emit(FavoritesToastEvent.RemoveFavoriteSuccess)
            } else {
                _toastEvent.emit(FavoritesToastEvent.RemoveFavoriteFailure)
            }
        }
    }

    /** 编辑收藏标题，乐观更新列表，失败时回滚 */
    fun updateFavoriteTitle(item: FavoriteItemUiModel, newTitle: String) {
        val trimmed = newTitle.trim()
        if (trimmed.isBlank()) return
        // Only chat marks and decision cards can be renamed; other types and blank titles return
        // without any state change or toast.
        if (item.sourceType != "CONTENT_MARK" && item.sourceType != "DECISION_CARD") return
        // Taken from the item passed in, not from current state, and later used as the rollback
        // value.
        val oldTitle = item.displayTitle
        // The new title is shown before the request is sent.
        _uiState.update { state ->
            state.copy(
                items = state.items.map {
                    if (it.sourceType == item.sourceType && it.sourceId == item.sourceId) {
                        it.copy(displayTitle = trimmed)
                    } else it
                }
            )
        }
        viewModelScope.launch {
            val result = runCatching {
                when (item.sourceType) {
                    "CONTENT_MARK" -> favoritesApi.updateChatFavoriteTitle(
                        item.sourceId.toLongOrNull() ?: return@launch,
                        UpdateChatFavoriteTitleRequest(trimmed)
                    )
                    "DECISION_CARD" -> favoritesApi.updateDecisionCardTitle(
                        item.sourceId.toLongOrNull() ?: return@launch,
                        UpdateDecisionCardTitleRequest(trimmed)
                    )
                    else -> null
                }
            }.getOrNull()
            val ok = result != null && result.isSuccess
            if (ok) {
                _toastEvent.emit(FavoritesToastEvent.EditTitleSuccess)
            } else {
                // Rollback touches only the matching item; if that item was removed in the
                // meantime, the map changes nothing.
                _uiState.update { state ->
                    state.copy(
                        items = state.items.map {
                            if (it.sourceType == item.sourceType && it.sourceId == item.sourceId) {
                                it.copy(displayTitle = oldTitle)
                            } else it
                        }
                    )
                }
                _toastEvent.emit(FavoritesToastEvent.EditTitleFailure)
            }
        }
    }

    private fun loadFavoritesPage(pageNumber: Int, reset: Boolean) {
        if (currentSourceType == "QUESTIONNAIRE") {
            loadQuestionnaireFavoritesPage(pageNumber, reset)
            return
        }
        val generation = loadGeneration
        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(loading = reset || state.loading, loadingMore = !reset)
            }
            val response = runCatching {
                favoritesApi.getFavoritesPage(pageNumber = pageNumber, pageSize = 20)
            }.getOrNull()
            // The staleness check runs after the network call and before any state write, so a
            // discarded response changes nothing.
            if (generation != loadGeneration) return@launch
            val content = response?.data?.content.orEmpty()
            // A failed call, a null response and an empty page all give an empty list, which also
            // ends paging.
            val newItems = if (response?.isSuccess == true && content.isNotEmpty()) {
                content.map { it.toUiItem() }
            } else {
                emptyList()
            }
            val isLast = response?.data?.last == true
            // A page 3 that returns 20 items with last false gives hasMore true and nextPage 4; an
            // empty page 3 gives hasMore false and leaves nextPage at 3.
            val hasMore = !isLast && newItems.isNotEmpty()
            _uiState.update { state ->
                val baseItems = if (reset) emptyList() else state.items
                state.copy(
                    items = mergeFavorites(baseItems, newItems),
                    loading = false,
                    loadingMore = false,
                    hasMore = hasMore,
                    nextPage = if (hasMore) pageNumber + 1 else pageNumber
                )
            }
        }
    }

    /** 加载问卷（questionnaire）收藏分页 */
    private fun loadQuestionnaireFavoritesPage(pageNumber: Int, reset: Boolean) {
        val generation = loadGeneration
        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(loading = reset || state.loading, loadingMore = !reset)
            }
            val response = runCatching {
                favoritesApi.getQuestionnaireFavoritesPage(pageNumber = pageNumber, pageSize = 20)
            }.getOrNull()
            if (generation != loadGeneration) return@launch
            val content = response?.data?.content.orEmpty()
            val newItems = if (response?.isSuccess == true && content.isNotEmpty()) {
                content.map { it.toUiItem() }
            } else {
                emptyList()
            }
            val isLast = response?.data?.last == true
            val hasMore = !isLast && newItems.isNotEmpty()
            _uiState.update { state ->
                val baseItems = if (reset) emptyList() else state.items
                state.copy(
                    items = mergeFavorites(baseItems, newItems),
                    loading = false,
                    loadingMore = false,
                    hasMore = hasMore,
                    nextPage = if (hasMore) pageNumber + 1 else pageNumber
                )
            }
        }
    }

    /** 将问卷收藏列表项转为统一 UI 模型 */
    private fun QuestionnaireFavoriteListItem.toUiItem(): FavoriteItemUiModel {
        val dateDisplay = formatDateDisplay(createTime)
        return FavoriteItemUiModel(
            sourceType = "QUESTIONNAIRE",
            sourceId = resolvedSourceId,
            displayTitle = questionnaireTitle?.takeIf { it.isNotBlank() } ?: title.orEmpty(),
            displayContent = result.orEmpty(),
            displaySubtitle = resultSummary?.takeIf { it.isNotBlank() } ?: description.orEmpty(),
            dateDisplay = dateDisplay.orEmpty(),
            createdAt = createTime,
            taskReward = null,
            taskStatus = null,
            estimatedDuration = null,
            rewardAmount = 0,
            questionnaireId = questionnaireId,
            questionnaireType = questionnaireType,
            coverPath = coverPath
        )
    }

    /** 从 createTime 解析并格式化为 "YYYY.M.D" 展示用 */
    private fun formatDateDisplay(isoDateTime: String?): String? {
        if (isoDateTime.isNullOrBlank()) return null
        // Expects year-month-day separated by hyphens in the first ten characters; toIntOrNull
        // drops leading zeros, so a month "03" is shown as 3, and any non-numeric part gives null.
        val datePart = isoDateTime.take(10)
        val parts = datePart.split("-")
        if (parts.size != 3) return null
        val (y, m, d) = Triple(
            parts[0].toIntOrNull() ?: return null,
            parts[1].toIntOrNull() ?: return null,
            parts[2].toIntOrNull() ?: return null
        )
        return "$y.$m.$d"
    }

    /** 合并并去重（同一 sourceType+sourceId 只保留一条），按日期、createdAt、sourceId 降序排列 */
    private fun mergeFavorites(old: List<FavoriteItemUiModel>, new: List<FavoriteItemUiModel>): List<FavoriteItemUiModel> {
        val merged = old + new
        // distinctBy keeps the first occurrence, so an item already in the list keeps its existing
        // version when a later page repeats it.
        val uniqueByKey = merged.distinctBy { "${it.sourceType}_${it.sourceId}" }
        // Newest date first; an item with neither date sorts after dated ones, because a null
        // compares as smallest. Ties fall through to createdAt and then to sourceId as strings, so
        // sourceId "9" comes before "10".
        return uniqueByKey.sortedWith(
            compareByDescending<FavoriteItemUiModel> { it.dateDisplayParsed ?: it.createdAtParsed?.toLocalDate() }
                .thenByDescending { it.createdAtParsed }
                .thenByDescending { it.createdAt.orEmpty() }
                .thenByDescending { it.sourceId }
        )
    }

    /** 将 API 返回的收藏项转为统一 UI 模型 */
    private fun FavoriteContentItem.toUiItem(): FavoriteItemUiModel {
        val isQuestionnaire = sourceType == "QUESTIONNAIRE"
        val displayTitleVal = if (isQuestionnaire) {
            // Questionnaire entries from the mixed endpoint prefer the questionnaire's own title,
            // then the favorite title, then the generic display title; blank strings count as
            // missing.
            questionnaireTitle?.takeIf { it.isNotBlank() }
                ?: favTitle?.takeIf { it.isNotBlank() }
                ?: displayTitle.orEmpty()
        } else {
            favTitle?.takeIf { it.isNotBlank() } ?: displayTitle.orEmpty()
        }
        // The reward is parsed once here, so the UI reads an Int and never the raw JSON.
        val reward = parseRewardAmount(taskReward)
        return FavoriteItemUiModel(
            sourceType = sourceType,
            sourceId = sourceId,
            displayTitle = displayTitleVal,
            displayContent = displayContent.orEmpty(),
            displaySubtitle = if (isQuestionnaire) (resultSummary?.takeIf { it.isNotBlank() } ?: displaySubtitle.orEmpty()) else displaySubtitle.orEmpty(),
            dateDisplay = dateDisplay.orEmpty(),
            createdAt = createdAt,
            taskReward = taskReward,
            taskStatus = taskStatus,
            estimatedDuration = estimatedDuration,
            rewardAmount = reward,
            coverPath = coverPath,
            questionnaireId = questionnaireId,
            questionnaireType = questionnaireType
        )
    }

    /**
     * 解析 taskReward JSON，返回奖励总金额；解析失败返回 0
     */
    private fun parseRewardAmount(taskReward: String?): Int {
        if (taskReward.isNullOrBlank()) return 0
        return try {
            // Gson returns null for the literal JSON null, hence the nullable list; malformed JSON
            // throws and is caught, giving 0.
            val items: List<TaskRewardItem>? = rewardGson.fromJson(taskReward, rewardListType)
            // Adds each item's amount after toInt, so amounts 5 and 10 give 15.
            items?.sumOf { it.amount.toInt() } ?: 0
        } catch (_: Throwable) {
            0
        }
    }
}

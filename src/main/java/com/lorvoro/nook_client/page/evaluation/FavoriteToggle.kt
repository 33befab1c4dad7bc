/*
 * Toggles a questionnaire's favorite through the repository based on the current flag: it creates
 * a favorite when unfavorited and deletes by the stored record id when favorited. On success it
 * updates the shared states and broadcasts the change with selfSourceTag, so a
 * FavoriteEventCollector given the same tag skips it. Every outcome, including thrown errors, ends
 * by clearing the loading flag and calling onIconClick.
 */
package com.lorvoro.nook_client.page.evaluation

import androidx.compose.runtime.MutableState
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.page.evaluation.data.EvaluationRepository
import com.lorvoro.nook_client.page.mbti_result.QuestionnaireFavoriteEventBus

internal suspend fun favoriteToggle(
    favoriteLogTag: String,
    onIconClick: (() -> Unit),
    repo: EvaluationRepository,
    questionnaireId: Long,
    payload: String,
    selfSourceTag: Any,
    favoritedState: MutableState<Boolean>,
    favoriteRecordIdState: MutableState<Long?>,
    showFavoriteSuccessState: MutableState<Boolean>,
    favoriteLoadingState: MutableState<Boolean>,
) {
    // runCatching turns any exception from the repository calls into the failure toast instead of
    // propagating it.
    runCatching {
        if (!favoritedState.value) {
            LogUtil.d(favoriteLogTag, "start create favorite")
            val resp = repo.createQuestionnaireFavorite(
                questionnaireId,
                payload
            )
            val newId: Long? = resp.data
            LogUtil.d(
                favoriteLogTag,
                "create favorite resp: code=${resp.code} msg=${resp.message} id=$newId"
            )
            // Success alone is not enough: the returned id must be positive, since a later delete
            // needs it. For example, success with data=0 shows the failure toast and changes no
            // state.
            if (resp.isSuccess && newId != null && newId > 0L) {
                favoritedState.value = true
                favoriteRecordIdState.value = newId
                showFavoriteSuccessState.value = true

                QuestionnaireFavoriteEventBus.emit(
                    questionnaireId,
                    newId,
                    true,
                    selfSourceTag
                )
            } else {
                ToastUtils.showShort("暂不可用，请稍后再试")
            }
        } else {
            val favoriteId = favoriteRecordIdState.value
            // When the item is favorited but has no usable record id, nothing can be deleted, so
            // no request is sent.
            if (favoriteId == null || favoriteId <= 0L) {
                LogUtil.w(
                    favoriteLogTag,
                    "blocked: favoriteId missing when deleting (id=$favoriteId)"
                )
                ToastUtils.showShort("暂不可用，请稍后再试")
            } else {
                LogUtil.d(
                    favoriteLogTag,
                    "start delete favorite id=$favoriteId"
                )
                val resp = repo.deleteQuestionnaireFavorite(
                    favoriteId
                )
                LogUtil.d(
                    favoriteLogTag,
                    "delete favorite resp: code=${resp.code} msg=${resp.message} data=${resp.data}"
                )
                if (resp.isSuccess) {
                    favoritedState.value = false
                    favoriteRecordIdState.value = null
                    ToastUtils.showShort("取消收藏成功")

                    // Emits a null id with false, which matches how FavoriteEventCollector clears
                    // the record id on unfavorite.
                    QuestionnaireFavoriteEventBus.emit(
                        questionnaireId,
                        null,
                        false,
                        selfSourceTag
                    )
                } else {
                    ToastUtils.showShort("暂不可用，请稍后再试")
                }
            }
        }
    }.onFailure { e ->
        LogUtil.e(favoriteLogTag, "favorite request failed", e)
        ToastUtils.showShort("暂不可用，请稍后再试")
    }
    // This runs after runCatching, so the loading flag resets on success, API failure and
    // exceptions alike.
    favoriteLoadingState.value = false
    LogUtil.d(
        favoriteLogTag,
        "favorite done: favorited=${favoritedState.value} favoriteId=${favoriteRecordIdState.value} loading=${favoriteLoadingState.value}"
    )
    onIconClick()
}

/*
 * Shows the user's favorites list in Compose, backed by FavoritesViewModel, which supplies the
 * items, loading flags and one-off toast events. An optional "initialSourceType" extra from the
 * launching intent, or from a later intent, sets the selected source-type filter. The list is
 * refreshed on every resume and on every new intent. Item clicks open either a task-detail route
 * or a questionnaire result screen chosen by the questionnaire kind.
 */
package com.lorvoro.nook_client.page.favorites

import android.content.Intent
import android.os.Bundle

import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.page.evaluation.EvaluationOptionsActivity
import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireKind
import com.lorvoro.nook_client.page.mbti_result.MBTIResultActivity
import com.lorvoro.nook_client.ui.theme.NookclientTheme

class FavoritesActivity : BaseActivity() {
    private val viewModel: FavoritesViewModel by viewModels()
    /**
     * Held in Compose state so that a new value from onNewIntent recomposes FavoritesScreen with
     * the new selected filter; null means no preselected type.
     */
    private var initialSourceTypeState by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank extra leaves the value null; here the value only reaches the screen
        // through selectedSourceType, not through a direct view model call.
        initialSourceTypeState = intent?.getStringExtra("initialSourceType")?.takeIf { it.isNotBlank() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent return the new extras rather than
        // those from the first launch.
        setIntent(intent)
        // Only a non-blank extra changes the filter, both in the screen state and in the view
        // model; otherwise the current filter stays as it is.
        intent.getStringExtra("initialSourceType")?.takeIf { it.isNotBlank() }?.let {
            initialSourceTypeState = it
            viewModel.setSelectedSourceType(it)
        }
        // Runs whether or not the extra was present.
        viewModel.refreshFavorites()
    }

    override fun onResume() {
        super.onResume()
        viewModel.refreshFavorites()
    }

    @Composable
    override fun ComposeContent() {
        val uiState = viewModel.uiState.collectAsState()
        val context = LocalContext.current
        // The strings are resolved here because stringResource works only in composition, and the
        // collector lambda below runs in a coroutine.
        val cancelFavoriteSuccess = stringResource(R.string.favorites_cancel_favorite_success)
        val cancelFavoriteFailed = stringResource(R.string.favorites_unfavorite_failed)
        val editTitleSuccess = stringResource(R.string.favorites_edit_title_success)
        val editTitleFailure = stringResource(R.string.favorites_edit_title_failure)

        // Keyed on Unit, so one collector is started when this content enters composition and is
        // not restarted on recomposition.
        LaunchedEffect(Unit) {
            viewModel.toastEvent.collect { event ->
                when (event) {
                    FavoritesToastEvent.RemoveFavoriteSuccess ->
                        ToastUtils.showShort(cancelFavoriteSuccess)
                    FavoritesToastEvent.RemoveFavoriteFailure ->
                        ToastUtils.showShort(cancelFavoriteFailed)
                    FavoritesToastEvent.EditTitleSuccess ->
                        ToastUtils.showShort(editTitleSuccess)
                    FavoritesToastEvent.EditTitleFailure ->
                        ToastUtils.showShort(editTitleFailure)
                }
            }
        }

        NookclientTheme {
            FavoritesScreen(
                title = stringResource(R.string.my_favorites),
                items = uiState.value.items,
                isLoading = uiState.value.loading,
                isLoadingMore = uiState.value.loadingMore,
                hasMore = uiState.value.hasMore,
                onBack = { finish() },
                onTaskFavoriteClick = { item ->
                    if (item.sourceType == "TASK") {
                        // TASK items open the task-detail route with the item's fields as extras;
                        // a null taskStatus is sent as 0, and the favorite flag is set to true.
                        // Source types other than TASK and QUESTIONNAIRE do nothing on click.
                        ARouter.getInstance().build("/app/task_detail")
                            .withString("taskId", item.sourceId)
                            .withString("taskDesc", item.displayTitle)
                            .withString("benefitLabel", item.displaySubtitle)
                            .withInt("status", item.taskStatus ?: 0)
                            .withBoolean("initialIsFavorite", true)
                            .navigation(context)
                    } else if (item.sourceType == "QUESTIONNAIRE") {
                        openMbtiResult(item)
                    }
                },
                onLoadMore = viewModel::loadMoreFavorites,
                onRemoveFromFavorites = viewModel::removeFavorite,
                onEditTitle = viewModel::updateFavoriteTitle,
                onMbtiFavoriteClick = { item ->
                    openMbtiResult(item)
                },
                selectedSourceType = initialSourceTypeState,
                onSourceTypeChange = viewModel::setSelectedSourceType
            )
        }
    }

    private fun openMbtiResult(item: FavoriteItemUiModel) {
        // Without a questionnaireId no result screen can be opened, so a toast is shown and the
        // method returns early.
        val questionnaireId = item.questionnaireId ?: run {
            ToastUtils.showShort(getString(R.string.favorites_test_result_no_questionnaire))
            return
        }
        // The kind is derived from the raw questionnaireType string; MBTI opens its own result
        // screen with no preloaded result JSON.
        when (QuestionnaireKind.from(item.questionnaireType)) {
            QuestionnaireKind.MBTI -> MBTIResultActivity.start(
                context = this,
                questionnaireId = questionnaireId,
                favoriteId = item.sourceId,
                resultJson = null,
            )
            // SMTI and GENERAL share the evaluation screen; a null type is passed as an empty
            // string, and a non-numeric sourceId becomes null through toLongOrNull.
            QuestionnaireKind.SMTI,
            QuestionnaireKind.GENERAL,
            -> EvaluationOptionsActivity.start(
                context = this,
                questionnaireId = questionnaireId,
                questionnaireType = item.questionnaireType.orEmpty(),
                null,
                item.sourceId.toLongOrNull(),
            )
        }
    }
}

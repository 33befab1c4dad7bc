/*
 * Displays the result of a questionnaire and lets the user favorite it, share it or retake it.
 * onCreate reads the questionnaire, submission, favorite and result-JSON extras and passes them to
 * the view model. ComposeContent collects the view model's state and picks one of three layouts: a
 * loading shell, an error shell, or the full result screen. When the view model has no model yet,
 * a fallback built from the submit-time name and analysis extras is shown instead. A confirmed
 * retake resets the saved draft and reopens the questionnaire options screen.
 */
package com.lorvoro.nook_client.page.mbti_result

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.page.evaluation.EvaluationOptionsActivity
import com.lorvoro.nook_client.page.evaluation.QuestionnaireSubmitEventBus
import com.lorvoro.nook_client.page.evaluation.data.EvaluationDraftRepository
import com.lorvoro.nook_client.page.favorites.FavoriteSuccessSnackbar
import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel
import com.lorvoro.nook_client.ui.components.ConfirmDialog
import com.lorvoro.nook_client.ui.components.IllustrationEmptyState
import com.lorvoro.nook_client.ui.components.IllustrationEmptyStateType
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import kotlinx.coroutines.delay

/**
 * MBTI result screen: shows a loading state, a load error state, or the result with favorite and retake actions.
 */
@Route(path = "/app/mbti-result")
class MBTIResultActivity : BaseActivity() {

    /**
     * Both entry points route to the same path and differ only in the extras they attach. The keys
     * below must match what onCreate and the lazy properties read back.
     */
    companion object {
        /** 入口：按问卷 ID 打开结果页，可附带提交 ID、收藏 ID 与结果 JSON */
        fun start(
            context: Context,
            questionnaireId: Long,
            submissionId: Long = 0L,
            favoriteId: String? = null,
            resultJson: String? = null,
        ) {
            // A null or blank favorite ID or result JSON is treated as absent, because onCreate
            // filters it to null before calling initialize.
            ARouter.getInstance()
                .build("/app/mbti-result")
                .withLong(EXTRA_QUESTIONNAIRE_ID, questionnaireId)
                .withLong(EXTRA_SUBMISSION_ID, submissionId)
                .withString(EXTRA_FAVORITE_ID, favoriteId)
                .withString(EXTRA_RESULT_JSON, resultJson)
                .navigation(context)
        }

        /** 兜底入口：携带提交时拿到的结果名与解析，服务端结果缺失时用于展示 */
        fun startWithSubmitFallback(
            context: Context,
            questionnaireId: Long,
            resultName: String = "",
            analysis: String = "",
        ) {
            // This entry attaches no submission ID, so onCreate reads 0 for it. If both strings
            // are left at their empty defaults, the fallback model stays null and the screen
            // relies only on the view model's result.
            ARouter.getInstance()
                .build("/app/mbti-result")
                .withLong(EXTRA_QUESTIONNAIRE_ID, questionnaireId)
                .withString(EXTRA_RESULT_NAME, resultName)
                .withString(EXTRA_ANALYSIS, analysis)
                .navigation(context)
        }

        const val EXTRA_QUESTIONNAIRE_ID = "questionnaire_id"
        const val EXTRA_SUBMISSION_ID = "submission_id"
        const val EXTRA_FAVORITE_ID = "favorite_id"
        const val EXTRA_RESULT_JSON = "result_json"
        const val EXTRA_RESULT_NAME = "mbti_result_name"
        const val EXTRA_ANALYSIS = "mbti_analysis"
    }

    /**
     * The view model is scoped to this activity, so its state outlives configuration changes.
     * initialize is still called from every onCreate.
     */
    internal val viewModel: MBTIResultViewModel by viewModels()
    /**
     * Read on first access and 0 when the extra is missing. A value of 0 or less hides the
     * favorite icon in the loading and error shells and turns a confirmed retake into a plain
     * finish.
     */
    private val questionnaireId: Long by lazy { intent.getLongExtra(EXTRA_QUESTIONNAIRE_ID, 0L) }
    /**
     * orEmpty turns a missing extra into "", so the fallback check in ComposeContent only has to
     * test isBlank.
     */
    private val fallbackResultName: String by lazy { intent.getStringExtra(EXTRA_RESULT_NAME).orEmpty() }
    private val fallbackAnalysis: String by lazy { intent.getStringExtra(EXTRA_ANALYSIS).orEmpty() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The submission ID defaults to 0 when absent, for example when the screen is opened
        // through startWithSubmitFallback.
        val sid = intent?.getLongExtra(EXTRA_SUBMISSION_ID, 0L) ?: 0L
        // Blank strings are mapped to null here, so the view model only ever receives a real value
        // or null.
        val fav = intent?.getStringExtra(EXTRA_FAVORITE_ID)?.takeIf { it.isNotBlank() }
        val rj = intent?.getStringExtra(EXTRA_RESULT_JSON)?.takeIf { it.isNotBlank() }
        viewModel.initialize(questionnaireId, sid, fav, rj)
    }

    @Composable
    override fun ComposeContent() {
        NookclientTheme {
            val uiState by viewModel.uiState.collectAsState()
            val context = LocalContext.current
            val showFavoriteSuccess = remember { mutableStateOf(false) }
            val showRetakeConfirm = remember { mutableStateOf(false) }

            // Keyed on Unit, so the collector starts once and keeps showing toast messages for as
            // long as this content stays composed.
            LaunchedEffect(Unit) {
                viewModel.toastEvent.collect { message ->
                    ToastUtils.showShort(message)
                }
            }

            LaunchedEffect(Unit) {
                viewModel.favoriteSuccessEvent.collect {
                    showFavoriteSuccess.value = true
                }
            }

            // The effect restarts whenever the flag changes. When the flag becomes true, it waits
            // 2000 ms and then hides the snackbar. An early dismiss flips the flag to false, which
            // cancels the wait. A second success event while the flag is already true leaves the
            // value unchanged, so the timer does not restart.
            LaunchedEffect(showFavoriteSuccess.value) {
                if (showFavoriteSuccess.value) {
                    delay(2000)
                    showFavoriteSuccess.value = false
                }
            }

            // The fallback is rebuilt only when the name or analysis changes. It is null when both
            // are blank, for example when the screen is opened through start.
            val fallbackModel = remember(fallbackResultName, fallbackAnalysis) {
                if (fallbackResultName.isBlank() && fallbackAnalysis.isBlank()) null
                else MBTIResultModel.fromSubmit(fallbackResultName, fallbackAnalysis)
            }
            // The view model's model takes priority; the fallback appears only while uiState.model
            // is null.
            val screenModel = uiState.model ?: fallbackModel
            // The loading and error shells appear only when there is nothing to draw. For example,
            // if a result is still loading but a fallback name was passed, the result screen is
            // shown right away.
            val showLoading = uiState.isLoadingResult && screenModel == null
            val showErrorShell = uiState.loadError && screenModel == null
            // The heart counts as filled if either a local favorite ID exists or the server
            // reported the result as favorited.
            val displayFavorited = uiState.favoriteId != null || uiState.favoritedFromServer

            Box(modifier = Modifier.fillMaxSize()) {
                // Loading is checked before error, so if both flags are true the spinner wins. In
                // the else branch screenModel can still be null when nothing is loading and there
                // is no error, and MBTIResultModel.stub() is drawn instead.
                when {
                    showLoading -> MBTILoadingScaffold(
                        questionnaireId = questionnaireId,
                        favorited = displayFavorited,
                        onBack = { finish() },
                        onRetake = { showRetakeConfirm.value = true },
                    )
                    showErrorShell -> MBTIErrorScaffold(
                        questionnaireId = questionnaireId,
                        favorited = displayFavorited,
                        onBack = { finish() },
                        onRetake = { showRetakeConfirm.value = true },
                        onRetry = { viewModel.retryLoadResult() },
                    )
                    else -> MBTIResultScreen(
                        model = screenModel ?: MBTIResultModel.stub(),
                        onBackClick = { finish() },
                        onRetakeClick = { showRetakeConfirm.value = true },
                        onSaveAndShareClick = {
                            MBTIShareActivity.start(this@MBTIResultActivity, uiState.resultJsonForShare)
                        },
                        questionnaireId = questionnaireId,
                        favorited = displayFavorited,
                        favoriteRequesting = uiState.isFavoriteRequesting,
                        onFavoriteToggleClick = { viewModel.toggleFavorite() },
                    )
                }

                // The snackbar sits on top of all three layouts because it is a later child of the
                // same Box and has a raised zIndex.
                AnimatedVisibility(
                    visible = showFavoriteSuccess.value,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 81.dp)
                        .zIndex(10f),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    // FLAG_ACTIVITY_CLEAR_TOP together with FLAG_ACTIVITY_SINGLE_TOP reuses an
                    // existing favorites center in the task, rather than stacking a new copy on
                    // top of this screen.
                    FavoriteSuccessSnackbar(
                        onViewClick = {
                            ARouter.getInstance()
                                .build("/app/favorites_center")
                                .withString("initialSourceType", "QUESTIONNAIRE")
                                .withFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                                )
                                .navigation(context)
                        },
                        onDismiss = { showFavoriteSuccess.value = false },
                    )
                }

                // The dialog is hidden before handleRetake runs, so it is already closed when this
                // activity finishes.
                ConfirmDialog(
                    visible = showRetakeConfirm.value,
                    message = stringResource(R.string.questionnaire_retake_confirm),
                    onConfirm = {
                        showRetakeConfirm.value = false
                        handleRetake()
                    },
                    onDismiss = { showRetakeConfirm.value = false },
                    confirmText = stringResource(R.string.questionnaire_retake_confirm_button),
                )
            }
        }
    }

    /**
     * The favorite click is a no-op here, so favorite cannot be toggled while the result is
     * loading; only its filled state is shown.
     */
    @Composable
    private fun MBTILoadingScaffold(
        questionnaireId: Long,
        favorited: Boolean,
        onBack: () -> Unit,
        onRetake: () -> Unit,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MBTIResultLayout.pageBackground),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars),
            ) {
                MBTIResultTopBar(
                    title = stringResource(R.string.mbti_result_screen_title),
                    onBack = onBack,
                    trailingRetakeLabel = stringResource(R.string.mbti_result_retake),
                    onRetakeClick = onRetake,
                    favorited = favorited,
                    onFavoriteClick = {},
                    showFavorite = questionnaireId > 0L,
                )
            }
            // The spinner is centered in the outer Box, which means it is centered on the whole
            // page and not below the top bar.
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(24.dp),
                color = Color(0xFF898989),
                strokeWidth = 2.dp,
            )
        }
    }

    /**
     * This shell has the same top bar as the loading shell, with a no-op favorite click. The
     * empty-state button calls onRetry, which ComposeContent wires to viewModel.retryLoadResult.
     */
    @Composable
    private fun MBTIErrorScaffold(
        questionnaireId: Long,
        favorited: Boolean,
        onBack: () -> Unit,
        onRetake: () -> Unit,
        onRetry: () -> Unit,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MBTIResultLayout.pageBackground),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MBTIResultTopBar(
                    title = stringResource(R.string.mbti_result_screen_title),
                    onBack = onBack,
                    trailingRetakeLabel = stringResource(R.string.mbti_result_retake),
                    onRetakeClick = onRetake,
                    favorited = favorited,
                    onFavoriteClick = {},
                    showFavorite = questionnaireId > 0L,
                )
                // This gap pushes the server-error illustration 70 dp below the top bar.
                Spacer(Modifier.height(70.dp))
                IllustrationEmptyState(
                    type = IllustrationEmptyStateType.ServerError,
                    onButtonClick = onRetry,
                )
            }
        }
    }

    /**
     * Without a positive questionnaire ID there is nothing to reopen, so retake simply closes the
     * page.
     */
    private fun handleRetake() {
        if (questionnaireId <= 0L) {
            finish()
            return
        }
        navigateToRetakeQuestionnaire()
    }

    private fun navigateToRetakeQuestionnaire() {
        // Any exception from clearing or saving the draft is swallowed, so navigation still goes
        // ahead. The draft is cleared and then saved again with an empty answer map.
        runCatching {
            EvaluationDraftRepository(applicationContext).apply {
                clear(questionnaireId)
                save(
                    questionnaireId = questionnaireId,
                    answersByQuestionId = emptyMap(),
                    null,
                    null,
                )
            }
        }
        // The questionnaire ID is emitted before the options screen starts.
        QuestionnaireSubmitEventBus.emit(questionnaireId)
        startActivity(
            Intent(this, EvaluationOptionsActivity::class.java).apply {
                // The literal key has the same value as EXTRA_QUESTIONNAIRE_ID but is read by
                // EvaluationOptionsActivity.
                putExtra("questionnaire_id", questionnaireId)
                // If an options screen is already in the task, these flags reuse it and clear the
                // activities above it instead of opening a second one.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            },
        )
        // Finishing removes the result page even when CLEAR_TOP did not clear it, so pressing back
        // from the options screen does not return to the old result.
        finish()
    }
}

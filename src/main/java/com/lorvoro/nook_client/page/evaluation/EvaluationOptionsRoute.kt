/*
 * Runs the questionnaire screen from one EvaluationOptionsViewModel per questionnaire. While the
 * user answers, each pick goes to the view model and starts a delayed auto-advance job. Once the
 * view mode becomes RESULT, the body switches to the SMTI or normal result layout. Favorite status
 * lives in local Compose state that is seeded from the ui state, flipped by favoriteToggle and
 * updated from QuestionnaireFavoriteEventBus. Sharing opens an overlay at once, and
 * sharePosterPipeline fills in the bitmap and PNG file, which the overlay then saves or hands to a
 * share chooser through FileProvider.
 */
package com.lorvoro.nook_client.page.evaluation

import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.Gson
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.evaluation.data.EvaluationRepository
import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireResult
import com.lorvoro.nook_client.page.evaluation.data.SmtiRawResultDto
import com.lorvoro.nook_client.page.evaluation.result.NormalResultContent
import com.lorvoro.nook_client.page.evaluation.result.SmtiDimension
import com.lorvoro.nook_client.page.evaluation.result.SmtiResultContent
import com.lorvoro.nook_client.page.evaluation.result.smtiTagStringsToStyledTags
import com.lorvoro.nook_client.page.favorites.FavoriteSuccessSnackbar
import com.lorvoro.nook_client.page.mbti_result.QuestionnaireFavoriteEventBus
import com.lorvoro.nook_client.ui.components.ConfirmDialog
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Log tag that is passed to favoriteToggle.
 */
private const val FAVORITE_LOG_TAG = "EvalFavorite"

/**
 * The whole questionnaire screen: one question per step with auto-advance after a pick, then the
 * result (normal or SMTI layout) with favorite, retake and the share-poster overlay.
 */
@Composable
fun EvaluationOptionsRoute(
    questionnaireId: Long,
    questionnaireType: String,
    latestSubmissionId: Long?,
    favoriteId: Long?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the running application class is not NookApplication.
    val app = context.applicationContext as NookApplication
    // The key includes questionnaireId, so different questionnaires under the same
    // ViewModelStoreOwner get separate view models. The factory arguments are only used when the
    // view model for that key is first created.
    val vm: EvaluationOptionsViewModel = viewModel(
        key = "eval_options_$questionnaireId",
        factory = EvaluationOptionsViewModelFactory(
            app = app,
            questionnaireId = questionnaireId,
            questionnaireType = questionnaireType,
            latestSubmissionId = latestSubmissionId,
            favoriteId = favoriteId,
        ),
    )
    // uiState, the State itself, is handed to sharePosterPipeline so it can read later values.
    // state is the snapshot this composition renders.
    val uiState: State<EvaluationOptionsUiState> = vm.uiState.collectAsState()
    val state = uiState.value
    val scope = rememberCoroutineScope()
    // The repository is remembered so recompositions reuse one instance, and it is built on the
    // application context.
    val repo = remember { EvaluationRepository(context.applicationContext) }

    // A pending auto-advance; a new pick or a manual prev/next cancels it.
    val advanceJob = remember { mutableStateOf<Job?>(null) }

    // Favorite state starts from what the server reported and then follows local toggles and the
    // events other screens send.
    val selfSourceTag = remember { Any() }
    // These mirror the server's favorite flag and record id locally, so a toggle or a bus event
    // can change the icon without a new ui state.
    val favoritedState = remember { mutableStateOf(false) }
    val favoriteRecordIdState = remember { mutableStateOf<Long?>(null) }
    val favoriteLoadingState = remember { mutableStateOf(false) }
    // Loading blocks repeated favorite taps, and showFavoriteSuccess drives the snackbar.
    val showFavoriteSuccess = remember { mutableStateOf(false) }
    // This re-seeds from the view model whenever either reported value changes, which overwrites
    // any local toggle or bus update made before.
    LaunchedEffect(state.isFavorited, state.favoriteId) {
        favoritedState.value = state.isFavorited
        favoriteRecordIdState.value = state.favoriteId
    }
    // The collection runs until this composable leaves or questionnaireId changes. selfSourceTag
    // is a unique object for this screen instance and is given to both the collector and
    // favoriteToggle.
    LaunchedEffect(questionnaireId) {
        QuestionnaireFavoriteEventBus.events.collect(
            FavoriteEventCollector(selfSourceTag, questionnaireId, favoritedState, favoriteRecordIdState)
        )
    }
    // Hides the snackbar 2000 ms after it appears. Setting the flag to true again while it is
    // already true does not restart the wait, because the key value is unchanged.
    LaunchedEffect(showFavoriteSuccess.value) {
        if (showFavoriteSuccess.value) {
            delay(2000)
            showFavoriteSuccess.value = false
        }
    }

    // Drives the retake ConfirmDialog near the end of the Box.
    val showRetakeConfirm = remember { mutableStateOf(false) }

    // Share overlay state; the pipeline fills the bitmap and file while the overlay is shown.
    val showShareOverlay = remember { mutableStateOf(false) }
    // The bitmap and file start null each time sharing begins. The overlay shows a spinner until
    // the bitmap arrives and enables sharing only once the file exists.
    val sharePosterBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val sharePosterFile = remember { mutableStateOf<File?>(null) }
    // Set before the pipeline starts, so a second share tap during generation returns early.
    val sharePosterGenerating = remember { mutableStateOf(false) }
    val fallbackTitle = stringResource(R.string.eval_questionnaire_fallback_title)
    // Screen width in pixels for the poster. For example, 360 dp at density 3.0 gives 1080 px.
    val screenWidthPx = with(LocalDensity.current) {
        LocalConfiguration.current.screenWidthDp.dp.roundToPx()
    }

    val isResult = state.viewMode == EvaluationViewMode.RESULT
    val result = state.result
    // Uses result_name, else name. A missing or blank value falls back to the localized "no
    // result" text, and analysis follows the same pattern.
    val resultTitle = result?.let { it.result_name ?: it.name }.orEmpty()
        .ifBlank { stringResource(R.string.eval_no_result) }
    val analysis = result?.analysis.orEmpty().ifBlank { stringResource(R.string.eval_no_result_analysis) }

    // While the overlay is showing, back only closes it. Otherwise back goes to the other handlers
    // and leaves the screen.
    BackHandler(enabled = showShareOverlay.value) {
        showShareOverlay.value = false
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The scaffold passes bottomAvoidHeight to its content, and the result and question
        // layouts use it to keep content clear of the bottom bar.
        EvaluationQuestionnairePageScaffold(
            modifier = Modifier.fillMaxSize(),
            isResultPage = isResult && result != null,
            onResultShareClick = {
                if (sharePosterGenerating.value) return@EvaluationQuestionnairePageScaffold
                sharePosterBitmap.value = null
                sharePosterFile.value = null
                showShareOverlay.value = true
                sharePosterGenerating.value = true
                scope.launch {
                    // The bitmap, file and generating states passed here are where the pipeline
                    // writes its output, and the overlay reads those states directly.
                    sharePosterPipeline(
                        widthPx = screenWidthPx,
                        vm = vm,
                        resultTitle = resultTitle,
                        analysis = analysis,
                        context = context,
                        showShareOverlay = showShareOverlay,
                        uiState = uiState,
                        evalQuestionnaireFallbackTitle = fallbackTitle,
                        sharePosterBitmap = sharePosterBitmap,
                        sharePosterFile = sharePosterFile,
                        sharePosterGenerating = sharePosterGenerating,
                    )
                }
            },
            bottomBar = if (!isResult && state.currentQuestion != null) {
                {
                    // Steps are 1-based, so step 1 has no previous step. Manual prev and next
                    // cancel a pending auto-advance first, so the view model does not move one
                    // extra step afterwards.
                    QuestionSelectionBottomBar(
                        isFirst = state.currentStep <= 1,
                        selectedIndex = state.answers[state.currentStep],
                        onPrev = {
                            advanceJob.value?.cancel()
                            vm.prev()
                        },
                        onNextOrSubmit = {
                            advanceJob.value?.cancel()
                            vm.nextOrSubmit()
                        },
                    )
                }
            } else {
                // The result page and the period before a question is loaded have no bottom bar.
                null
            },
        ) { bottomAvoidHeight ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars),
            ) {
                EvaluationOptionsTopBar(
                    title = if (isResult) {
                        stringResource(R.string.eval_result_screen_title)
                    } else {
                        // A blank questionnaire title falls back to a localized default while the
                        // user is answering questions.
                        state.questionnaireTitle.ifBlank { stringResource(R.string.eval_questionnaire_default_title) }
                    },
                    stepLabel = if (isResult) "" else state.stepLabel,
                    showResultActions = isResult && result != null,
                    favorited = favoritedState.value,
                    onBack = onBack,
                    onRetakeClick = { showRetakeConfirm.value = true },
                    onFavoriteClick = {
                        if (favoriteLoadingState.value) return@EvaluationOptionsTopBar
                        favoriteLoadingState.value = true
                        scope.launch {
                            // The payload comes from the state captured at tap time.
                            // favoriteLoadingState was set true before launch, so taps during the
                            // request return early until favoriteToggle clears it.
                            favoriteToggle(
                                favoriteLogTag = FAVORITE_LOG_TAG,
                                onIconClick = {},
                                repo = repo,
                                questionnaireId = questionnaireId,
                                payload = favoritePayload(state, result),
                                selfSourceTag = selfSourceTag,
                                favoritedState = favoritedState,
                                favoriteRecordIdState = favoriteRecordIdState,
                                showFavoriteSuccessState = showFavoriteSuccess,
                                favoriteLoadingState = favoriteLoadingState,
                            )
                        }
                    },
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    // Branches are checked in order: a result first, then a question, then a load
                    // error. A screen that is still loading with neither shows only the spinner
                    // below.
                    when {
                        isResult && result != null -> {
                            if (vm.isSmtiResultLayout()) {
                                // Keyed on result, so the raw JSON is parsed again only when a new
                                // result object arrives, not on every recomposition.
                                val smti = remember(result) { mapSmtiResult(result, resultTitle, analysis) }
                                SmtiResultContent(
                                    resultTypeName = smti.typeName,
                                    description = smti.description,
                                    resultImageUrl = smti.imageUrl,
                                    dimensions = smti.dimensions,
                                    tags = smti.tags,
                                    featureAnalysis = smti.featureAnalysis,
                                    bottomAvoidHeight = bottomAvoidHeight,
                                )
                            } else {
                                NormalResultContent(
                                    questionnaireTitle = state.questionnaireTitle.ifBlank { fallbackTitle },
                                    bottomAvoidHeight = bottomAvoidHeight,
                                    resultTitle = resultTitle,
                                    analysis = analysis,
                                )
                            }
                        }

                        state.currentQuestion != null && !isResult -> {
                            val question = state.currentQuestion
                            // Each pick records the answer, cancels any earlier pending advance
                            // and starts a new one, so fast repeated picks restart the wait
                            // instead of advancing several steps.
                            QuestionSelectionScrollContent(
                                modifier = Modifier.fillMaxSize(),
                                questionText = question.question_text,
                                options = question.options,
                                selectedIndex = state.answers[state.currentStep],
                                onOptionSelected = { index ->
                                    vm.selectOption(index)
                                    advanceJob.value?.cancel()
                                    advanceJob.value = scope.launch { nextAfterDelay(vm) }
                                },
                                bottomAvoidHeight = bottomAvoidHeight,
                            )
                        }

                        // The error text appears only after loading ends, so a retry that is in
                        // progress shows the spinner instead of the old message.
                        !state.loadError.isNullOrBlank() && !state.isLoading -> {
                            Text(
                                text = state.loadError,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(horizontal = 32.dp),
                                color = ColorPalette.textPrimary_alpha60,
                                fontSize = 14.sp,
                            )
                        }

                        else -> Unit
                    }
                    // Covers the first load and the submit of the last answer.
                    if (state.isLoading) {
                        // The spinner is drawn over whatever branch above is showing, centered in
                        // the content area.
                        Column(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = ColorPalette.theme,
                                strokeWidth = 2.dp,
                            )
                            // The caption is skipped during the first load, when neither a result
                            // nor a question exists yet.
                            if (isResult || state.currentQuestion != null) {
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    text = stringResource(R.string.eval_generating_result),
                                    color = ColorPalette.textPrimary_alpha60,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Centered with zIndex 10, above the page but below the share overlay at zIndex 20.
        AnimatedVisibility(
            visible = showFavoriteSuccess.value,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 81.dp)
                .zIndex(10f),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // "View" opens the favorites center on the questionnaire tab. The flags reuse an
            // existing instance of that screen instead of stacking another one.
            FavoriteSuccessSnackbar(
                onViewClick = {
                    ARouter.getInstance()
                        .build("/app/favorites_center")
                        .withString("initialSourceType", "QUESTIONNAIRE")
                        .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .navigation(context)
                },
                onDismiss = { showFavoriteSuccess.value = false },
            )
        }

        if (showShareOverlay.value) {
            SharePosterOverlay(
                bitmap = sharePosterBitmap.value,
                file = sharePosterFile.value,
                generating = sharePosterGenerating.value,
                onDismiss = { showShareOverlay.value = false },
                onSave = { bmp -> scope.launch { savePosterToAlbum(context, bmp) } },
            )
        }

        // The dialog is always composed and is driven by visible. Confirming cancels any pending
        // auto-advance before retake, so the job cannot step the new attempt.
        ConfirmDialog(
            visible = showRetakeConfirm.value,
            message = stringResource(R.string.questionnaire_retake_confirm),
            onConfirm = {
                showRetakeConfirm.value = false
                advanceJob.value?.cancel()
                vm.retake()
            },
            onDismiss = { showRetakeConfirm.value = false },
            confirmText = stringResource(R.string.questionnaire_retake_confirm_button),
        )
    }
}

/** The result JSON stored with a favorite: the server's raw result, else the parsed result. */
private fun favoritePayload(state: EvaluationOptionsUiState, result: QuestionnaireResult?): String =
    state.rawResultJson?.takeIf { it.isNotBlank() }
        ?: result?.rawResult?.toString()
        ?: result?.let { Gson().toJson(it) }
        ?: ""

/**
 * Display values for SmtiResultContent, built once per result by mapSmtiResult.
 */
private data class SmtiResultUi(
    val typeName: String,
    val description: String,
    val imageUrl: String?,
    val dimensions: List<SmtiDimension>,
    val tags: List<com.lorvoro.nook_client.page.evaluation.result.SmtiTag>,
    val featureAnalysis: String,
)

/**
 * Reads the SMTI raw result the same way the share poster does: bars without a percent or label
 * are dropped, percents are clamped to 0..100 and scaled to 0..1.
 */
private fun mapSmtiResult(result: QuestionnaireResult, resultTitle: String, analysis: String): SmtiResultUi {
    /**
     * A missing or unparsable raw result gives a null dto. Then no bars or tags are shown, and the
     * name and analysis fall back to resultTitle and analysis.
     */
    val dto = result.rawResult?.let { runCatching { Gson().fromJson(it, SmtiRawResultDto::class.java) }.getOrNull() }
    val dims = dto?.progressBars.orEmpty().mapNotNull { bar ->
        val label = bar.label?.trim().orEmpty()
        val percent = bar.percent ?: return@mapNotNull null
        // Examples: a percent of 64 gives 0.64, 130 gives 1.0 and -5 gives 0.0. A bar whose label
        // is blank after trimming is dropped.
        if (label.isBlank()) null else SmtiDimension(label, percent.coerceIn(0, 100) / 100f)
    }
    /**
     * A blank typeName or analysis from the dto also falls back, not just a missing one.
     */
    return SmtiResultUi(
        typeName = dto?.typeName?.takeIf { it.isNotBlank() } ?: resultTitle,
        description = dto?.heroCaption.orEmpty(),
        imageUrl = dto?.iconUrl,
        dimensions = dims,
        tags = smtiTagStringsToStyledTags(dto?.personalityTags),
        featureAnalysis = dto?.analysis?.takeIf { it.isNotBlank() } ?: analysis,
    )
}

/**
 * Top bar with the back button at the start and the title centered. The end holds either the
 * retake and favorite actions on a result or the step label while answering.
 */
@Composable
private fun EvaluationOptionsTopBar(
    title: String,
    stepLabel: String,
    showResultActions: Boolean,
    favorited: Boolean,
    onBack: () -> Unit,
    onRetakeClick: () -> Unit,
    onFavoriteClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(QuestionnaireQuestionLayout.TOP_BAR_HEIGHT_DP.dp)
            .padding(horizontal = QuestionnaireQuestionLayout.TOP_BAR_SIDE_DP.dp),
    ) {
        NookCircleBackButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart),
        )
        // The 96 dp side padding keeps a long title from running under the back button or the end
        // controls. Overflow is ellipsized on one line.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 96.dp),
            color = ColorPalette.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The result actions take priority. The step label shows only when there are no
            // actions and the label is not blank, so the result page passes "".
            if (showResultActions) {
                Box(
                    modifier = Modifier
                        .size(width = 40.dp, height = 20.dp)
                        .border(1.dp, ColorPalette.theme, RoundedCornerShape(5.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onRetakeClick,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.mbti_result_retake),
                        color = ColorPalette.theme,
                        fontSize = 11.sp,
                    )
                }
                // The filled icon in the theme color marks a favorite, and the outline in the
                // primary text color marks none. Both use a click with no ripple.
                Icon(
                    painter = painterResource(if (favorited) R.drawable.ic_favorites else R.drawable.ic_favorites_outline),
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onFavoriteClick,
                        ),
                    tint = if (favorited) ColorPalette.theme else ColorPalette.textPrimary,
                )
            } else if (stepLabel.isNotBlank()) {
                Text(
                    text = stepLabel,
                    color = ColorPalette.profileTextSecondary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.W500,
                )
            }
        }
    }
}

/**
 * Dark overlay showing the generated poster with save and share actions. Sharing uses the temp
 * PNG through the app's FileProvider.
 */
@Composable
private fun SharePosterOverlay(
    bitmap: Bitmap?,
    file: File?,
    generating: Boolean,
    onDismiss: () -> Unit,
    onSave: (Bitmap) -> Unit,
) {
    val context = LocalContext.current
    // The full-screen dim layer sits above the snackbar at zIndex 20, and a tap on it dismisses
    // the overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(20f)
            .background(Color.Black.copy(alpha = 0.7f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
    ) {
        // Until the pipeline supplies a bitmap, only a white spinner shows, with no buttons.
        if (bitmap == null) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // weight(1f) gives the poster the height left over after the buttons. The vertical
                // scroll lets a poster taller than that space be scrolled.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                ) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.FillWidth,
                    )
                }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Save needs only the bitmap, so it works before the PNG file exists.
                    OverlayButton(text = stringResource(R.string.common_save)) { onSave(bitmap) }
                    // Sharing needs the written file and a finished pipeline, and it stays
                    // disabled until both are true.
                    OverlayButton(
                        text = stringResource(R.string.eval_save_and_share),
                        enabled = file != null && !generating,
                    ) {
                        val posterFile = file ?: return@OverlayButton
                        // The authority is the package name plus ".fileprovider" and has to match
                        // the provider the app declares. getUriForFile throws if the file is
                        // outside that provider's configured paths.
                        val uri = FileProvider.getUriForFile(
                            context, "${context.packageName}.fileprovider", posterFile
                        )
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "image/png"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // The read grant lets the chosen app open the content URI without any
                            // storage permission.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // A null title lets the system use its default chooser heading.
                        context.startActivity(Intent.createChooser(send, null))
                    }
                }
            }
        }
    }
}

@Composable
private fun OverlayButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Fixed 140 by 44 dp pill. When disabled, it draws at half alpha and clickable ignores taps.
    Box(
        modifier = Modifier
            .width(140.dp)
            .height(44.dp)
            .background(
                if (enabled) Color.White else Color.White.copy(alpha = 0.5f),
                RoundedCornerShape(22.dp),
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Dark text on the white pill, kept the same in both enabled and disabled states.
        Text(text = text, color = Color(0xFF101010), fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

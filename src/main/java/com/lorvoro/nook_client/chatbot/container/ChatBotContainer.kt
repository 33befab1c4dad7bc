/*
 * Collects a ChatViewModel's state flows into Compose state, lays them out as a weighted message
 * list above the bottom dock, and turns user actions back into view-model calls, mostly through
 * small callback wrappers. Voice input is held here rather than in the view model: a remembered
 * VoiceInputService feeds live text and level to an overlay whose mode moves from Recording (or
 * Cancelling while dragged) to Recognizing on release, and recognised text is sent only from the
 * overlay's confirm. Everything floating is stacked in one Box, so later siblings draw on top:
 * list and dock, then the favourite popup, then the voice overlay.
 */
package com.lorvoro.nook_client.chatbot.container

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ai.AIAuthorizationDialog
import com.lorvoro.nook_client.baselib.aRouter.ARouterPath
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.baselib.voice.VoiceInputService
import com.lorvoro.nook_client.baselib.voice.VoiceInputServiceImpl
import com.lorvoro.nook_client.baselib.voice.engines.IFlytekASREngine
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.ProvideScreenScale
import com.lorvoro.nook_client.chatbot.bottomdock.BottomDock
import com.lorvoro.nook_client.chatbot.message.QuestionnaireDialog
import com.lorvoro.nook_client.chatbot.message.ScrollableContentList
import com.lorvoro.nook_client.chatbot.message.TaskAddedSuccessDialog
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.voice.VoiceInputOverlay
import com.lorvoro.nook_client.chatbot.voice.VoiceOverlayMode
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel
import com.lorvoro.nook_client.ui.components.TitleContentDialog
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.launch

/**
 * The whole chat page below the title bar: the message list (intro, history and the live round)
 * above the bottom dock, plus everything that floats over them — the voice overlay and its mic
 * permission prompt, the questionnaire sheet, the "tasks added" dialog, the AI consent dialog,
 * the favourite popup and the scroll-to-bottom button. It is hosted by ChatbotActivity and by the
 * home NOOK tab.
 *
 * @param onAddAttachment opens the host's image picker.
 * @param onNavigateTabTask shows the task list ("view task" on round tags and the added dialog).
 */
@Composable
fun ChatBotContainer(
    viewModel: ChatViewModel,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onAddAttachment: () -> Unit = {},
    onNavigateTabTask: () -> Unit = {},
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Runs the delayed overlay mode change and the scroll-to-bottom; being a remembered
    // composition scope, it is cancelled when this composable leaves composition, taking any
    // pending delay with it.
    val scope = rememberCoroutineScope()
    // Shared by the list and the scroll-to-bottom button, which reads canScrollForward from it and
    // scrolls it.
    val listState = rememberLazyListState()

    // Each flow becomes Compose state, so any emission recomposes the readers below; most values
    // are handed straight to the list, the dock or a dialog.
    val conversation by viewModel.conversationState.collectAsState()
    val displayState by viewModel.displayState.collectAsState()
    val suggestions by viewModel.suggestions.collectAsState()
    val suggestionsLoading by viewModel.suggestionsLoading.collectAsState()
    val welcomePrologue by viewModel.welcomePrologue.collectAsState()
    val guideActions by viewModel.guideActions.collectAsState()
    val selectedGuideActionId by viewModel.selectedGuideActionId.collectAsState()
    val composerPlaceholder by viewModel.composerPlaceholder.collectAsState()
    val expandedThinkingCards by viewModel.expandedThinkingCards.collectAsState()
    val pendingInfoConfirmAnimations by viewModel.pendingInfoConfirmAnimations.collectAsState()
    val historySessions by viewModel.historySessions.collectAsState()
    val historyViewState by viewModel.historyViewState.collectAsState()
    val currentSessionLabel by viewModel.currentSessionLabel.collectAsState()
    val isRefreshingHistory by viewModel.isRefreshingHistory.collectAsState()
    val openingReviewCard by viewModel.openingReviewCard.collectAsState()
    val openingDecisionReceipt by viewModel.openingDecisionReceipt.collectAsState()
    val taskAddedInfo by viewModel.taskAddedInfo.collectAsState()
    val showFavoriteSuccess by viewModel.showFavoriteSuccess.collectAsState()
    val favoriteError by viewModel.favoriteError.collectAsState()
    val showAIAuthDialog by viewModel.showAIAuthDialog.collectAsState()
    val multiChoiceQuestions by viewModel.multiChoiceQuestions.collectAsState()
    // Passed to the dock as a key; this function does not act on it itself.
    val requestComposerFocusKey by viewModel.requestComposerFocus.collectAsState()

    // ── Notifications: re-read on every resume, since the user may change them in settings ──
    val notificationsEnabled = remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    // The initial read inside remember covers the frames before the first ON_RESUME arrives; this
    // effect then overwrites it on every resume.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        notificationsEnabled.value = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    // ── Voice input ──
    val voiceService: VoiceInputService = remember {
        // Remembered without keys, so one service and engine live as long as this composable stays
        // in composition; recompositions reuse them instead of building new ones.
        VoiceInputServiceImpl(
            engine = IFlytekASREngine(
                IFlytekASREngine.Config(
                    appID = IFLYTEK_APP_ID,
                    apiKey = IFLYTEK_API_KEY,
                )
            )
        )
    }
    // start() prepares the engine itself on first use; leaving composition cancels any recording.
    DisposableEffect(voiceService) { VoiceServiceDisposableEffect(voiceService) }
    // Live recognition text and mic level from the service; partialText is also the fallback when
    // the final result comes back empty.
    val partialText by voiceService.partialText.collectAsState()
    val audioLevel by voiceService.audioLevel.collectAsState()
    // Overlay visibility doubles as the "recording in progress" flag that release and drag
    // handlers check before acting.
    val showVoiceOverlay = remember { mutableStateOf(false) }
    // Starts as Recording and is reset to it on every new recording, so a previous Recognizing or
    // Cancelling mode never carries over.
    val voiceOverlayMode = remember { mutableStateOf(VoiceOverlayMode.Recording) }
    // Recognised text once recording stopped; null while recording, when the live text is shown.
    val recognizedText = remember { mutableStateOf<String?>(null) }
    // Grows on every close of the overlay so the composer returns to its voice mode.
    val requestVoiceModeKey = remember { mutableStateOf(0L) }
    // Shown instead of recording when the long press finds no mic permission; it asks the system
    // only from its confirm button.
    val showMicPermissionDialog = remember { mutableStateOf(false) }

    // Does not touch the service: abandoning paths call cancel first, while the release path
    // closes only after stop has reported its result.
    fun closeVoiceOverlay() {
        showVoiceOverlay.value = false
        recognizedText.value = null
        requestVoiceModeKey.value += 1L
    }

    // Overlay state is reset before the service starts, so a previous session's recognised text
    // never shows over the new recording.
    fun startRecording() {
        recognizedText.value = null
        voiceOverlayMode.value = VoiceOverlayMode.Recording
        showVoiceOverlay.value = true
        voiceService.start(context)
    }

    // Registered with the composition; launched only from the explanation dialog's confirm button.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        // The press that asked for the permission has ended by now, so recording waits for the
        // next long press.
        if (!granted) ToastUtils.showShort(R.string.permission_dialog_content_microphone)
    }

    // Checked on each press, which also catches a permission revoked in settings since the
    // previous one.
    val onVoiceLongPress: () -> Unit = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else {
            // The explanation comes first; the system request starts from its confirm button.
            showMicPermissionDialog.value = true
        }
    }
    // Does nothing when no overlay is showing, as when the long press only opened the permission
    // dialog. Otherwise the overlay shows Recognizing until stop reports.
    val onVoiceRelease: () -> Unit = {
        if (showVoiceOverlay.value) {
            voiceOverlayMode.value = VoiceOverlayMode.Recognizing
            voiceService.stop { result ->
                val text = result.getOrNull()?.text.orEmpty().ifBlank { partialText }
                if (text.isBlank()) {
                    closeVoiceOverlay()
                } else {
                    recognizedText.value = text
                    // The recognised text is frozen first, so the overlay keeps showing it instead
                    // of the live text while the delayed mode change runs.
                    scope.launch { delayThenSetVoiceOverlayEditing(voiceOverlayMode) }
                }
            }
        }
    }
    // Cancels before closing, so the service stops recording and no final result arrives for an
    // overlay that is gone.
    val onVoiceCancel: () -> Unit = {
        voiceService.cancel()
        closeVoiceOverlay()
    }
    // Ignored once Recognizing, so a drag after release cannot flip the overlay back; before that,
    // the zone only switches between Cancelling and Recording.
    val onVoiceDragStateChange: (Boolean) -> Unit = { inCancelZone ->
        if (showVoiceOverlay.value && voiceOverlayMode.value != VoiceOverlayMode.Recognizing) {
            voiceOverlayMode.value = if (inCancelZone) VoiceOverlayMode.Cancelling else VoiceOverlayMode.Recording
        }
    }

    // ── Message actions ──
    val copySuccessText = stringResource(R.string.chatbot_copy_success)
    // The text is resolved during composition above because stringResource cannot be called from
    // inside a callback.
    val onCopySuccess: () -> Unit = { ToastUtils.showShort(copySuccessText) }
    // Copies only the message's text as plain text, then reuses the same success toast as the
    // list's own copy action.
    val onCopyText: (ChatMessage) -> Unit = { message ->
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("message", message.text))
        onCopySuccess()
    }
    // The message argument is unused; the report page opens with no extras.
    val onReport: (ChatMessage) -> Unit = {
        ARouter.getInstance().build(ARouterPath.PAGE_APP_REPORT).navigation(context)
    }

    // Acts only when the flag is true and then asks the view model to dismiss it; since the effect
    // restarts only when the key changes, a second failure toasts only after the flag has gone
    // back to false.
    LaunchedEffect(favoriteError) {
        if (favoriteError) {
            ToastUtils.showShort(R.string.chatbot_favorite_failed)
            viewModel.dismissFavoriteError()
        }
    }

    // Everything inside reads one scale factor and multiplies its sizes by it; with a scale of 1.2
    // the 36dp scroll button becomes 43.2dp and its 18dp icon 21.6dp.
    ProvideScreenScale {
        val scale = LocalScreenScale.current
        // Children stack in order, so the popup and voice overlay declared after the column draw
        // over the list and dock.
        Box(modifier = modifier.fillMaxSize()) {
            // imePadding on the column lifts both the list and the dock above the keyboard; the
            // weighted list box shrinks to make room.
            Column(modifier = Modifier.fillMaxSize().imePadding()) {
                // A tap anywhere in the message area drops the composer's focus (and keyboard).
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .pointerInput(Unit, FocusClearOnTap(focusManager)),
                ) {
                    // Mostly pass-through state and view-model forwarders. hasMoreHistory is a
                    // plain call rather than a flow, so its value refreshes only when something
                    // else recomposes this function. The notification-settings intent adds
                    // FLAG_ACTIVITY_NEW_TASK so it also starts when the context is not an
                    // activity.
                    ScrollableContentList(
                        showIntro = displayState.showIntro,
                        showSuggestion = displayState.showSuggestion,
                        suggestions = suggestions,
                        suggestionsLoading = suggestionsLoading,
                        welcomePrologue = welcomePrologue,
                        onSuggestionClick = OnSuggestionClicked(viewModel),
                        onRefreshSuggestions = OnRefreshSuggestions(viewModel),
                        messages = conversation.messages,
                        historySessions = historySessions,
                        historyViewState = historyViewState,
                        currentSessionLabel = currentSessionLabel,
                        isRefreshing = isRefreshingHistory,
                        onRefresh = RefreshHistory(viewModel),
                        modifier = Modifier.fillMaxSize(),
                        listState = listState,
                        onCopyText = onCopyText,
                        onRegenerate = { viewModel.onRegenerateMessage(it) },
                        onReport = onReport,
                        onFavorite = { viewModel.favoriteMessage(it) },
                        onCopySuccess = onCopySuccess,
                        onRoundTagClick = OnRoundTagClicked(viewModel),
                        onSuggestionCardItemClick = OnSuggestionCardItemClicked(viewModel),
                        onTaskRecommendItemClick = TaskRecommendItemClick(viewModel),
                        onRefreshCardList = RefreshCardListCallback(viewModel),
                        expandedThinkingCards = expandedThinkingCards,
                        onToggleThinkingCardExpand = ToggleThinkingCardCallback(viewModel),
                        onViewTask = onNavigateTabTask,
                        onReplan = TimelineReplanCallback(viewModel),
                        onAddToPlan = OnTimelineAddToPlan(viewModel),
                        onTimelineSeriesStartDateChanged = OnTimelineSeriesStartDateChanged(viewModel),
                        onInfoConfirmEdit = { message, item, value -> viewModel.onInfoConfirmItemEdited(message, item, value) },
                        onInfoConfirmConfirm = { viewModel.onInfoConfirmConfirm(it) },
                        pendingInfoConfirmAnimationIds = pendingInfoConfirmAnimations,
                        onInfoConfirmAnimationConsumed = OnInfoConfirmAnimationConsumed(viewModel),
                        onReviewCardClick = { viewModel.onReviewCardClicked(it) },
                        onStrategyPlanBookmark = { message, index -> viewModel.favoriteStrategyPlanItem(message, index) },
                        isNotificationEnabled = notificationsEnabled.value,
                        onEnableNotification = {
                            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        },
                        hasMoreHistory = viewModel.hasMoreHistory(),
                        onLoadMoreHistory = LoadMoreHistory(viewModel),
                        openingReviewCard = openingReviewCard,
                        openingDecisionReceipt = openingDecisionReceipt,
                        onDecisionCardSend = OnDecisionCardSend(viewModel),
                        onDecisionCardMultiSend = OnDecisionCardMultiSend(viewModel),
                        onDecisionCardRequestKeyboard = { viewModel.onDecisionCardRequestKeyboard(it) },
                        composerFocusRequester = focusRequester,
                        onDecisionCardDismiss = OnDecisionCardDismiss(viewModel),
                        onSolutionActionClick = OnSolutionActionTap(viewModel),
                        onMultiChoiceShowRequested = OnMultiChoiceShowRequested(viewModel),
                    )

                    // Shown once the list can scroll further down than the user is.
                    if (listState.canScrollForward) {
                        // Reading canScrollForward during composition subscribes to it, so the
                        // button appears and disappears as the list scrolls; its sizes scale, its
                        // 6dp shadow does not.
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(end = (16 * scale).dp, bottom = (12 * scale).dp)
                                .size((36 * scale).dp)
                                .shadow(6.dp, CircleShape)
                                .clip(CircleShape)
                                .background(ColorPalette.white)
                                .clickable { scope.launch { scrollToLastItem(listState) } },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_arrow_down_scroll),
                                contentDescription = stringResource(R.string.chatbot_scroll_to_bottom_cd),
                                modifier = Modifier.size((18 * scale).dp),
                                tint = ColorPalette.textPrimary,
                            )
                        }
                    }
                }

                // Placed after the weighted box, so the list gets whatever height the dock leaves.
                // The dock's voice gestures land in the four voice callbacks above, and
                // requestVoiceModeKey is read as a value here so each close recomposes the dock
                // with a new key.
                BottomDock(
                    composerText = conversation.composerText,
                    composerState = conversation.composerState,
                    composerAttachments = conversation.composerAttachments,
                    showGuideActions = displayState.showGuideAction,
                    guideActions = guideActions,
                    selectedGuideActionId = selectedGuideActionId,
                    composerFocusRequester = focusRequester,
                    onTextChanged = ComposerTextChangedCallback(viewModel),
                    onSend = { viewModel.onSendMessage() },
                    onStop = StopGeneratingCallback(viewModel),
                    onAddImage = onAddAttachment,
                    onRemoveAttachment = RemoveAttachmentCallback(viewModel),
                    onRetryUpload = RetryUploadCallback(viewModel),
                    onGuideActionClick = GuideActionClickCallback(viewModel),
                    composerPlaceholder = composerPlaceholder,
                    requestComposerFocusKey = requestComposerFocusKey,
                    onVoiceLongPress = onVoiceLongPress,
                    onVoiceRelease = onVoiceRelease,
                    onVoiceCancel = onVoiceCancel,
                    onVoiceDragStateChange = onVoiceDragStateChange,
                    requestVoiceModeKey = requestVoiceModeKey.value,
                )
            }

            // The full-screen tap catcher is declared before the popup, so the popup sits above it
            // and takes its own taps, while taps anywhere else reach the catcher.
            if (showFavoriteSuccess) {
                // Any tap outside the popup closes it; the popup itself swallows its own taps.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) { awaitFavoriteDismissGestures(viewModel) },
                )
                // Modifier order sets the layout: outer padding and fillMaxWidth place the card,
                // shadow, clip and background paint it, the empty-tap detector covers it, and the
                // inner padding spaces the icon and texts inside the white card.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(horizontal = (24 * scale).dp, vertical = (96 * scale).dp)
                        .fillMaxWidth()
                        .shadow(12.dp, RoundedCornerShape((18 * scale).dp))
                        .clip(RoundedCornerShape((18 * scale).dp))
                        .background(ColorPalette.white)
                        .pointerInput(Unit) { detectEmptyTaps() }
                        .padding(horizontal = (18 * scale).dp, vertical = (14 * scale).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_favorites),
                        contentDescription = null,
                        modifier = Modifier.size((18 * scale).dp),
                        tint = ColorPalette.theme,
                    )
                    Text(
                        text = stringResource(R.string.chatbot_favorite_success),
                        modifier = Modifier
                            .padding(start = (8 * scale).dp)
                            .weight(1f),
                        color = ColorPalette.textPrimary,
                        fontSize = (15 * scale).sp,
                    )
                    Text(
                        text = stringResource(R.string.chatbot_action_view_short),
                        modifier = Modifier.clickable {
                            // The popup is dismissed before navigating, so it is already gone if
                            // the user returns to this page.
                            viewModel.dismissFavoriteSuccess()
                            viewModel.onViewFavorites()
                        },
                        color = ColorPalette.theme,
                        fontSize = (15 * scale).sp,
                    )
                }
            }

            // Declared last in the Box, so the overlay draws above both the list and the favourite
            // popup.
            if (showVoiceOverlay.value) {
                // Shows the frozen recognised text once stop has reported, else the live text.
                // Confirm closes first and sends only non-blank text; cancel and dismiss both
                // cancel the service before closing.
                VoiceInputOverlay(
                    mode = voiceOverlayMode.value,
                    partialText = recognizedText.value ?: partialText,
                    audioLevel = audioLevel,
                    scale = scale,
                    onConfirm = { text ->
                        closeVoiceOverlay()
                        if (text.isNotBlank()) viewModel.sendVoiceText(text)
                    },
                    onCancel = {
                        voiceService.cancel()
                        closeVoiceOverlay()
                    },
                    onDismiss = {
                        voiceService.cancel()
                        closeVoiceOverlay()
                    },
                )
            }
        }
    }

    // Visible exactly while the questions flow is non-null; orEmpty hands it an empty list while
    // hidden, so it always receives a list.
    QuestionnaireDialog(
        visible = multiChoiceQuestions != null,
        questions = multiChoiceQuestions.orEmpty(),
        onDismiss = { viewModel.onMultiChoiceDismissed() },
        onComplete = { answers -> viewModel.onMultiChoiceCompleted(answers) },
    )

    // Composed only while taskAddedInfo is non-null; "view task" dismisses the dialog before
    // switching to the task tab.
    taskAddedInfo?.let { info ->
        TaskAddedSuccessDialog(
            info = info,
            onDismiss = { viewModel.dismissTaskAddedDialog() },
            onViewTask = {
                viewModel.dismissTaskAddedDialog()
                onNavigateTabTask()
            },
        )
    }

    // Resolved during composition so the click lambda below can use the title without calling a
    // composable.
    val privacyTitle = stringResource(R.string.login_agreement_link_privacy)
    // Visibility follows the view-model flag; agree and disagree are forwarded to it.
    AIAuthorizationDialog(
        visible = showAIAuthDialog,
        onAgree = AiAuthAgreedCallback(viewModel),
        onDisagree = AiAuthDisagreedCallback(viewModel),
        onPrivacyPolicyClick = {
            ARouter.getInstance()
                .build(ARouterPath.PAGE_WEBVIEW)
                .withString("url", PRIVACY_POLICY_URL)
                .withString("title", privacyTitle)
                .navigation(context)
        },
    )

    // Confirm hides the explanation and launches the system request; cancel and outside dismissal
    // only hide it, so the next long press checks the permission again.
    TitleContentDialog(
        visible = showMicPermissionDialog.value,
        onDismissRequest = { showMicPermissionDialog.value = false },
        title = stringResource(R.string.permission_dialog_title_microphone),
        confirmText = stringResource(R.string.common_dialog_confirm),
        dismissText = stringResource(R.string.common_dialog_cancel),
        onConfirm = {
            showMicPermissionDialog.value = false
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        },
        onDismissClick = { showMicPermissionDialog.value = false },
        content = micPermissionDialogContent,
    )
}

// iFlytek real-time ASR credentials; the same placeholders the other voice screens use.
private const val IFLYTEK_APP_ID = "YOUR_IFLYTEK_APP_ID"
private const val IFLYTEK_API_KEY = "YOUR_IFLYTEK_API_KEY"

// The privacy page the onboarding consent links to.
private const val PRIVACY_POLICY_URL = "https://privacy-site.example/private.html"

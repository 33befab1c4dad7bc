package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ai.AIAuthorizationManager
import com.lorvoro.nook_client.baselib.agentsocket.AgentWebSocketClient
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.message.QuestionnaireItem
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatPageDisplayState
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.chatbot.model.HistoryViewState
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.ReviewCardData
import com.lorvoro.nook_client.chatbot.model.SuggestionCard
import com.lorvoro.nook_client.chatbot.model.TaskAddedInfo
import com.lorvoro.nook_client.chatbot.service.ChatFavoriteApi
import com.lorvoro.nook_client.chatbot.service.ChatHistoryApi
import com.lorvoro.nook_client.chatbot.service.GuideTypesApi
import com.lorvoro.nook_client.chatbot.service.ImageUploadApi
import com.lorvoro.nook_client.chatbot.service.OpeningCardApi
import com.lorvoro.nook_client.chatbot.service.TutorialStatusManager
import com.lorvoro.nook_client.page.favorites.data.UserFavoritesApi
import java.time.LocalDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "ChatViewModel"
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes.
         */
        private const val MAX_IMAGE_SIZE = 5 * 1024 * 1024
        private const val SKELETON_WATCHDOG_TIMEOUT_MS = 30_000L
        private const val HISTORY_FETCH_TIMEOUT_MS = 15_000L
        private const val DISPATCH_AGENT_SUGGESTION = "suggestion"
        private const val DECISION_TRIGGER_SOURCE_ENTRY_SUG = "entry_sug"
        private const val DECISION_TRIGGER_SOURCE_USER_INPUT = "user_input"
        private const val DECISION_GUIDE_ACTION_LABEL = "\u51b3\u7b56\u5efa\u8bae"
    }

    private val app: NookApplication get() = getApplication()

    /**
     * This is re-read from the application on every access rather than captured once.
     */
    private val wsClient: AgentWebSocketClient
        get() = app.wsClient

    // Helper to get localized string
    private fun str(id: Int): String = getApplication<Application>().getString(id)
    private fun str(id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)

    /**
     * Falls back to the "today" text when the timestamp is empty or cannot be parsed.
     * LocalDateTime.parse accepts only an ISO local date-time, so a value carrying an offset or
     * zone takes the fallback too.
     */
    private fun formatStatsCutoffSubtitle(createdAtIso: String): String {
        if (createdAtIso.isEmpty()) return str(R.string.chat_stats_cutoff_today)
        return try {
            val created = LocalDateTime.parse(createdAtIso)
            // Hour and minute are zero-padded. For example, 9:05 becomes "09:05", while month and
            // day are passed as plain numbers.
            str(
                R.string.chat_stats_cutoff_datetime,
                created.monthValue,
                created.dayOfMonth,
                String.format("%02d:%02d", created.hour, created.minute)
            )
        } catch (_: Exception) {
            str(R.string.chat_stats_cutoff_today)
        }
    }

    private val uploadApi = HttpRequest.create(ImageUploadApi::class.java)
    private val openingCardApi = HttpRequest.create(OpeningCardApi::class.java)
    private val guideTypesApi = HttpRequest.create(GuideTypesApi::class.java)
    private val chatFavoriteApi = HttpRequest.create(ChatFavoriteApi::class.java)
    private val userFavoritesApi = HttpRequest.create(UserFavoritesApi::class.java)
    private val chatHistoryApi = HttpRequest.create(ChatHistoryApi::class.java)

    private val uploadMutex = Mutex()
    private var uploadJob: Job? = null

    private val thinkingBuffer = StringBuilder()
    private var thinkingCardMessageId: String? = null
    /**
     * Set when this view model is constructed.
     */
    private var sessionStartTime = System.currentTimeMillis()
    private var sceneType: String? = null
    private var typewriterJob: Job? = null
    private var phaseId: String? = null
    private var onboardingFlushJob: Job? = null
    private var pendingOnboardingMessage: String? = null
    private var thinkingAccumulatedText = StringBuilder()
    private var thinkingDisplayedText = StringBuilder()
    private var thinkingStartTime: Long = 0L
    private var thinkingTypewriterJob: Job? = null

    private val streamBuffer = StringBuilder()

    /**
     * Null means no questionnaire is active, which is distinct from an empty list.
     */
    private val _multiChoiceQuestions = MutableStateFlow<List<QuestionnaireItem>?>(null)
    val multiChoiceQuestions: StateFlow<List<QuestionnaireItem>?> = _multiChoiceQuestions.asStateFlow()
    private var pendingMultiChoiceCard: List<QuestionnaireItem>? = null

    private val _showAIAuthDialog = MutableStateFlow(false)
    val showAIAuthDialog: StateFlow<Boolean> = _showAIAuthDialog.asStateFlow()
    private var pendingAIAuthAction: (() -> Unit)? = null
    private var pendingSendAction: (() -> Unit)? = null

    private val _openingSuggestions = MutableStateFlow<List<SuggestionCard>>(emptyList())

    private val _suggestionsLoading = MutableStateFlow(false)
    val suggestionsLoading: StateFlow<Boolean> = _suggestionsLoading.asStateFlow()

    private val _displayState = MutableStateFlow(ChatPageDisplayState())
    val displayState: StateFlow<ChatPageDisplayState> = _displayState.asStateFlow()

    private val _conversationState = MutableStateFlow(ChatConversationState())
    val conversationState: StateFlow<ChatConversationState> = _conversationState.asStateFlow()

    private val _taskAddedInfo = MutableStateFlow<TaskAddedInfo?>(null)
    val taskAddedInfo: StateFlow<TaskAddedInfo?> = _taskAddedInfo.asStateFlow()

    private val _showFavoriteSuccess = MutableStateFlow(false)
    val showFavoriteSuccess: StateFlow<Boolean> = _showFavoriteSuccess.asStateFlow()

    private val _favoriteSuccessSourceType = MutableStateFlow<String?>(null)
    val favoriteSuccessSourceType: StateFlow<String?> = _favoriteSuccessSourceType.asStateFlow()

    /**
     * With no replay, an event emitted while nothing collects is lost. The one-slot buffer lets a
     * single emit complete without suspending for a slow collector.
     */
    private val _navigateToFavorites = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val navigateToFavorites: Flow<Unit> = _navigateToFavorites

    private val _favoriteError = MutableStateFlow(false)
    val favoriteError: StateFlow<Boolean> = _favoriteError.asStateFlow()

    private val _suggestions = MutableStateFlow<List<SuggestionCard>>(emptyList())
    val suggestions: StateFlow<List<SuggestionCard>> = _suggestions.asStateFlow()

    private val _guideActions = MutableStateFlow<List<GuideAction>>(emptyList())
    val guideActions: StateFlow<List<GuideAction>> = _guideActions.asStateFlow()

    private val _reviewCard = MutableStateFlow(ReviewCardData())

    private val _selectedGuideActionId = MutableStateFlow<String?>(null)
    val selectedGuideActionId: StateFlow<String?> = _selectedGuideActionId.asStateFlow()

    /**
     * This starts with the same text that defaultComposerPlaceholder returns.
     */
    private val _composerPlaceholder = MutableStateFlow(
        application.getString(R.string.chat_composer_placeholder_default)
    )
    val composerPlaceholder: StateFlow<String> = _composerPlaceholder.asStateFlow()

    private val _expandedThinkingCards = MutableStateFlow<Set<String>>(emptySet())
    val expandedThinkingCards: StateFlow<Set<String>> = _expandedThinkingCards.asStateFlow()

    private val _pendingInfoConfirmAnimations = MutableStateFlow<Set<String>>(emptySet())
    val pendingInfoConfirmAnimations: StateFlow<Set<String>> = _pendingInfoConfirmAnimations.asStateFlow()

    private val _welcomePrologue = MutableStateFlow<String?>(null)
    val welcomePrologue: StateFlow<String?> = _welcomePrologue.asStateFlow()

    /**
     * Starts null until a context is known.
     */
    private var currentContextId: String? = null

    private var hasClearedContextOnce = false

    private var suppressNextAutoFetchHistory = false

    private var suppressNextRefreshAnimation = false

    private var isResumeFetch = false

    private val _historySessions = MutableStateFlow<List<ChatSession>>(emptyList())
    val historySessions: StateFlow<List<ChatSession>> = _historySessions.asStateFlow()

    private val _historyViewState = MutableStateFlow<HistoryViewState>(HistoryViewState.Hidden)
    val historyViewState: StateFlow<HistoryViewState> = _historyViewState.asStateFlow()

    private val _currentSessionLabel = MutableStateFlow("")
    val currentSessionLabel: StateFlow<String> = _currentSessionLabel.asStateFlow()

    private val _isRefreshingHistory = MutableStateFlow(false)
    val isRefreshingHistory: StateFlow<Boolean> = _isRefreshingHistory.asStateFlow()

    /**
     * The cursor and has-more flag describe the next history page to request, and they start with
     * no further pages.
     */
    private var historyNextCursor: Int = 0
    private var hasMoreHistoryPages: Boolean = false

    private var lastPlanType: String? = null
    private var shouldShowOpeningOnEnter = false
    private var isInThinkingFlow = false

    private var currentReviewTrackingMessage: ChatMessage? = null
    private var currentUserMessageId: String? = null
    private var currentCardMessageId: String? = null
    private var currentReviewShownAtMillis: Long? = null
    private var suggestionShownAtMillis: Long? = null
    private var decisionCardShownAtMillis: Long? = null

    private var isStreamFinalized = false
    private var finalizedAssistantId: String? = null
    private var isGenerationStopped = false
    private var isAutoFetchHistory = false
    private var restoredGeneratingSession = false
    private var skeletonWatchdogJob: Job? = null
    private var promptTimeoutJob: Job? = null

    private val _openingReviewCard = MutableStateFlow<ChatMessage?>(null)
    val openingReviewCard: StateFlow<ChatMessage?> = _openingReviewCard.asStateFlow()
    private val _openingDecisionReceipt = MutableStateFlow<ChatMessage?>(null)
    private val openingDecisionReceipt: StateFlow<ChatMessage?> = _openingDecisionReceipt.asStateFlow()

    /**
     * These steps run in this order on construction. Each one that launches work returns before
     * that work completes.
     */
    init {
        LogUtil.i(TAG, "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        LogUtil.i(TAG, "\u2551 ChatViewModel init")
        LogUtil.i(TAG, "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        loadHistory()
        restoreGeneratingStateIfNeeded()
        initOpeningAndHistoryOnEnter()
        observeChatboxEvents()
        observeReconnect()
        enterChatPage()
        loadGuideTypes()
        observeDecisionCardFavoriteEvents()
    }

    /**
     * Properties declared below the init block are initialised only after it finishes. Anything
     * called from init that reads this or messageCounter sees the default value, and that value is
     * then overwritten by the initialiser here.
     */
    private val _requestComposerFocus = MutableStateFlow(0L)
    val requestComposerFocus: StateFlow<Long> = _requestComposerFocus.asStateFlow()

    private var messageCounter = 0

    /**
     * The counter separates ids created within the same millisecond. For example, two calls at
     * time T give "msg_T_1" and "msg_T_2". The counter is never reset while this instance lives.
     */
    private fun nextMessageId(): String = "msg_${System.currentTimeMillis()}_${++messageCounter}"

    private fun defaultComposerPlaceholder(): String = str(R.string.chat_composer_placeholder_default)

    private fun buildYesterdayReviewSummary(completionPercent: Int): String {
        // The threshold is inclusive: 60 selects the excellent text and 59 selects keep-going.
        val encouragement = if (completionPercent >= 60) str(R.string.chat_yesterday_review_excellent) else str(R.string.chat_yesterday_review_keep_going)
        return str(R.string.chat_yesterday_review_summary, completionPercent, encouragement)
    }

    // Phase id of the most recent timeline card, falling back to the stored phase id
    private fun getLastPhaseId(): String? {
        return _conversationState.value.messages
            .lastOrNull { it.type == MessageType.AssistantTimelineCard }
            ?.timelineCard?.phaseId ?: phaseId
    }

    /**
     * Persists agreement before hiding the dialog, so the pending action runs with agreement
     * already recorded.
     */
    fun onAIAuthAgreed() {
        AIAuthorizationManager.setAgreed(app)
        _showAIAuthDialog.value = false
        // The pending action is cleared before it runs, so it runs at most once. If the action
        // asks for authorisation again and stores a new pending action, that new one is not wiped
        // afterwards.
        val action = pendingAIAuthAction
        pendingAIAuthAction = null
        action?.invoke()
    }

    /**
     * Declining drops the pending action without running it, so a later agreement cannot replay
     * it.
     */
    fun onAIAuthDisagreed() {
        _showAIAuthDialog.value = false
        pendingAIAuthAction = null
    }

    /**
     * Exact, case-sensitive match, and a null scene type is never a floating capsule.
     */
    private fun isFloatingCapsuleScene(): Boolean = sceneType == "floatingCapsule"

    private fun reportTutorialCompletedIfNeeded() {
        // Once the cached flag is set, no request is made. Otherwise the report runs in
        // viewModelScope and is cancelled if the view model is cleared first.
        if (TutorialStatusManager.isCompletedCached()) return
        viewModelScope.launch { TutorialStatusManager.reportTutorialCompleted() }
    }

}

/*
 * Drives the chat screen. Chatbox events from the shared agent WebSocket become an ordered list of
 * ChatMessage held in one ChatConversationState flow, and user input goes back out over the same
 * socket. Every send path does the same steps: it resets the per-round stream flags, appends a
 * user message and an AssistantTyping placeholder whose id becomes generatingMessageId, and hands
 * the message to wsClient; if no contextId exists yet, the send is parked in pendingSendAction
 * until ContextIdReceived. Stream events then fill that placeholder, rename it to the server id
 * and finalize it, and card metadata is parsed into typed card data that is either attached to a
 * message or appended as its own message. History comes from ChatHistoryRepository at start and
 * from the HTTP history API after a contextId arrives, on resume and after a reconnect; it is
 * merged with local sessions by server message id and saved back.
 */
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
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import com.google.gson.JsonObject
import com.lorvoro.nook_client.baselib.agentsocket.models.ConnectionPhase
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ContentPart
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.tracking.ChatTrackingHelper
import com.google.gson.JsonParser
import com.lorvoro.nook_client.baselib.agentsocket.domain.ChatboxEvent
import com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus
import com.lorvoro.nook_client.chatbot.model.ChatCardType
import com.lorvoro.nook_client.chatbot.model.ThinkingCardData
import com.lorvoro.nook_client.chatbot.model.TimelineCardData
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import com.lorvoro.nook_client.chatbot.model.SuggestionCardItem
import com.lorvoro.nook_client.chatbot.model.SuggestionCardListData
import com.lorvoro.nook_client.chatbot.model.TaskRecommendCardData
import com.lorvoro.nook_client.chatbot.model.TaskRecommendItem
import com.lorvoro.nook_client.chatbot.model.TimelineDayData
import com.lorvoro.nook_client.chatbot.model.TimelineReward
import com.lorvoro.nook_client.chatbot.model.TimelineTaskItem
import com.lorvoro.nook_client.chatbot.model.SolutionOption
import com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository
import com.lorvoro.nook_client.chatbot.message.QuestionnaireAnswer
import com.lorvoro.nook_client.chatbot.message.toMessageText
import com.lorvoro.nook_client.chatbot.model.DecisionCardData
import com.lorvoro.nook_client.chatbot.model.DecisionOption
import com.lorvoro.nook_client.chatbot.model.StrategyPlanCardData
import com.lorvoro.nook_client.chatbot.model.StrategyPlanItem
import com.lorvoro.nook_client.chatbot.model.InfoConfirmCardData
import com.lorvoro.nook_client.chatbot.model.InfoConfirmItem
import android.util.Log
import com.lorvoro.nook_client.chatbot.model.RoundTagAction
import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.UploadStatus
import java.time.LocalDate
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.lorvoro.nook_client.baselib.utils.showShortToast
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import com.google.gson.JsonArray
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ImageData
import com.lorvoro.nook_client.chatbot.model.RoundTagCardData
import com.lorvoro.nook_client.chatbot.model.AttachmentType
import java.util.UUID
import com.google.gson.JsonElement
import com.lorvoro.nook_client.chatbot.DecisionCardFavoriteEventBus
import com.lorvoro.nook_client.chatbot.service.ChatFavoriteRequest
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * 聊天页状态管理。
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Constants, plus three lookups that find the timeline card a round tag belongs to. The
     * lookups take the message list as a parameter, so the same search runs on the live
     * conversation and on each history session.
     */
    companion object {
        private const val TAG = "ChatViewModel"
        /**
         * Five mebibytes: 5 * 1024 * 1024 = 5,242,880 bytes. uploadSingleImage and compressImage
         * write the same limit out inline; a raw image above it is re-encoded before upload.
         */
        private const val MAX_IMAGE_SIZE = 5 * 1024 * 1024
        /**
         * After handleThinkingEnd inserts an empty timeline skeleton, the watchdog waits this
         * long. If the skeleton still has no days by then, it fetches server history to recover
         * the real card.
         */
        private const val SKELETON_WATCHDOG_TIMEOUT_MS = 30_000L
        /**
         * Upper bound for one HTTP history request in the watchdog, resume and auto-fetch paths.
         * withTimeout throws TimeoutCancellationException, which those paths catch as a plain
         * Exception and handle like any other failed fetch, by clearing the fetch flags.
         */
        private const val HISTORY_FETCH_TIMEOUT_MS = 15_000L
        private const val DISPATCH_AGENT_SUGGESTION = "suggestion"
        private const val DECISION_TRIGGER_SOURCE_ENTRY_SUG = "entry_sug"
        private const val DECISION_TRIGGER_SOURCE_USER_INPUT = "user_input"
        private const val DECISION_GUIDE_ACTION_LABEL = "\u51b3\u7b56\u5efa\u8bae"
        // The timeline card for a round tag is the message directly before it
        private fun searchPhaseIdInMessages(targetId: String?, messages: List<ChatMessage>): String? {
            val idx = messages.indexOfFirst { it.id == targetId }
            // indexOfFirst gives -1 when the id is absent and 0 when the round tag is the first
            // message. Neither case has a message before the tag, so both return null.
            if (idx <= 0) return null
            val prev = messages[idx - 1]
            // Only the message immediately before the tag is checked. If any other message sits
            // between the timeline card and the round tag, the lookup returns null instead of
            // scanning further back.
            return if (prev.type == MessageType.AssistantTimelineCard && prev.timelineCard != null)
                prev.timelineCard.phaseId else null
        }

        /**
         * Same lookup as searchPhaseIdInMessages, but it returns the whole timeline card, so
         * acceptTask can count its days and tasks for the added-to-plan dialog.
         */
        private fun searchTimelineCardInMessages(targetId: String?, messages: List<ChatMessage>): TimelineCardData? {
            val idx = messages.indexOfFirst { it.id == targetId }
            if (idx <= 0) return null
            val prev = messages[idx - 1]
            return if (prev.type == MessageType.AssistantTimelineCard && prev.timelineCard != null)
                prev.timelineCard else null
        }

        /**
         * Same lookup again, returning the timeline message's own id. onRoundTagClicked sends that
         * id as the "messageId" metadata of a replan request.
         */
        private fun searchTimelineMessageIdInMessages(targetId: String?, messages: List<ChatMessage>): String? {
            val idx = messages.indexOfFirst { it.id == targetId }
            if (idx <= 0) return null
            val prev = messages[idx - 1]
            return if (prev.type == MessageType.AssistantTimelineCard && prev.timelineCard != null)
                prev.id else null
        }
        /**
         * The thinking typewriter saves the session once per this many characters drawn, so a long
         * stream of reasoning text is written to storage in batches rather than after every
         * character.
         */
        private const val THINKING_TYPEWRITER_BATCH_SIZE = 50
        /**
         * A history Prompt shown by refreshHistory falls back to Hidden after this many
         * milliseconds, unless a second pull has already made it Visible.
         */
        private const val HISTORY_AUTO_HIDE_DELAY_MS = 3000L
    }

    /**
     * A getter, not a stored field: each use casts getApplication() again. The socket client below
     * is read through it, so the connection belongs to the application object, and leaveChatPage
     * only detaches this page from it.
     */
    private val app: NookApplication get() = getApplication()

    private val wsClient: AgentWebSocketClient
        get() = app.wsClient

    // Helper to get localized string
    private fun str(id: Int): String = getApplication<Application>().getString(id)
    /**
     * Formats a string resource with arguments through Context.getString. The session label and
     * the stats cutoff subtitle use this form.
     */
    private fun str(id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)

    /**
     * Turns a review card's createdAt into its subtitle. The value must be an ISO local date-time
     * without an offset for LocalDateTime.parse to accept it; an empty string or anything
     * unparseable gives the plain "today" resource. Hours and minutes are zero-padded, so hour 8
     * and minute 7 show as "08:07".
     */
    private fun formatStatsCutoffSubtitle(createdAtIso: String): String {
        if (createdAtIso.isEmpty()) return str(R.string.chat_stats_cutoff_today)
        return try {
            val created = LocalDateTime.parse(createdAtIso)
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

    /**
     * Service instances built once per view model through HttpRequest.create and reused by every
     * call below.
     */
    private val uploadApi = HttpRequest.create(ImageUploadApi::class.java)
    private val openingCardApi = HttpRequest.create(OpeningCardApi::class.java)
    private val guideTypesApi = HttpRequest.create(GuideTypesApi::class.java)
    private val chatFavoriteApi = HttpRequest.create(ChatFavoriteApi::class.java)
    private val userFavoritesApi = HttpRequest.create(UserFavoritesApi::class.java)
    /**
     * Internal rather than private, so other code in the module can reach the same history
     * service. Inside this class, loadMoreHistory calls it directly for older pages.
     */
    internal val chatHistoryApi = HttpRequest.create(ChatHistoryApi::class.java)

    /**
     * Held around each single upload. triggerUploadQueue already runs at most one queue job at a
     * time, so uploads go out one after another.
     */
    private val uploadMutex = Mutex()
    private var uploadJob: Job? = null

    /**
     * Thinking characters received but not yet drawn. handleThinkingDelta appends to it, the
     * thinking typewriter removes from the front, flushThinkingBuffer moves the rest out at once,
     * and stopThinkingTypewriter discards it.
     */
    private val thinkingBuffer = StringBuilder()

    /**
     * Id of the thinking card that receives deltas. Null means the next ThinkingDelta creates a
     * fresh card through handleThinkingStart. handleTimelineCard, the Error event and
     * finalizeTypingMessages (outside a thinking flow) clear it.
     */
    private var thinkingCardMessageId: String? = null
    /**
     * Start time used for the saved session when no visible message carries a createdAt, and the
     * time shown in the session label. onCleanContext resets it to the current time.
     */
    private var sessionStartTime = System.currentTimeMillis()
    /**
     * Compared with "floatingCapsule". That scene uses the 24-hour opening rule and may always
     * show the opening in updateDisplayState.
     */
    private var sceneType: String? = null
    private var typewriterJob: Job? = null
    /**
     * Last phaseId seen in any card's data, kept even for card types this class does not render.
     * getLastPhaseId falls back to it when the conversation holds no timeline card.
     */
    private var phaseId: String? = null
    /**
     * Collector that waits for the socket to connect before sending the onboarding message. It is
     * cancelled once that message is flushed.
     */
    private var onboardingFlushJob: Job? = null
    /**
     * Onboarding sentence waiting to be sent. setOnboardingAnswers sets it, and it is cleared the
     * moment it is flushed, so it goes out once.
     */
    private var pendingOnboardingMessage: String? = null
    /**
     * Full text of the current thinking card as received. It becomes the card's content when
     * thinking ends, and restoreGeneratingStateIfNeeded seeds it from a saved card.
     */
    private var thinkingAccumulatedText = StringBuilder()
    /**
     * Text the thinking typewriter has already drawn. It lags thinkingAccumulatedText by whatever
     * still sits in thinkingBuffer.
     */
    private var thinkingDisplayedText = StringBuilder()
    /**
     * Start of the current thinking phase. The card's durationSeconds is measured from it, and a
     * restore moves it back by the saved duration.
     */
    private var thinkingStartTime: Long = 0L
    private var thinkingTypewriterJob: Job? = null

    /**
     * Streamed answer text not yet drawn. MessageDelta appends to it; the typewriter moves one
     * character every 20 ms into the generating message; MessageEnd flushes the rest;
     * stopTypewriter discards it.
     */
    private val streamBuffer = StringBuilder()

    /**
     * Non-null while the questionnaire sheet is open. Only one sheet shows at a time:
     * handleMultiChoiceCard and onMultiChoiceShowRequested do nothing while a value is set.
     */
    private val _multiChoiceQuestions = MutableStateFlow<List<QuestionnaireItem>?>(null)
    val multiChoiceQuestions: StateFlow<List<QuestionnaireItem>?> = _multiChoiceQuestions.asStateFlow()
    /**
     * Questions that arrived before any live assistant text bubble existed.
     * attachPendingMultiChoiceToTextIfAny attaches them later and clears this.
     */
    private var pendingMultiChoiceCard: List<QuestionnaireItem>? = null

    private val _showAIAuthDialog = MutableStateFlow(false)
    val showAIAuthDialog: StateFlow<Boolean> = _showAIAuthDialog.asStateFlow()
    /**
     * Action to run once the user agrees in the AI authorization dialog. onSendMessage stores
     * itself here, and both dialog answers clear it.
     */
    private var pendingAIAuthAction: (() -> Unit)? = null

    // 等待 contextId 到达后执行的发送动作
    private var pendingSendAction: (() -> Unit)? = null

    /**
     * Opening suggestion cards from the last load. updateDisplayState copies them into the public
     * suggestions flow only when the list is non-empty.
     */
    private val _openingSuggestions = MutableStateFlow<List<SuggestionCard>>(emptyList())

    /**
     * True while loadOpeningCard runs; cleared after both success and failure.
     */
    private val _suggestionsLoading = MutableStateFlow(false)
    val suggestionsLoading: StateFlow<Boolean> = _suggestionsLoading.asStateFlow()

    /**
     * Which parts of the page show: the intro, the opening suggestions and the guide actions, plus
     * the guide trigger and overlay flags that onCleanContext sets.
     */
    private val _displayState = MutableStateFlow(ChatPageDisplayState())
    val displayState: StateFlow<ChatPageDisplayState> = _displayState.asStateFlow()

    // 初始化状态
    private val _conversationState = MutableStateFlow(ChatConversationState())
    val conversationState: StateFlow<ChatConversationState> = _conversationState.asStateFlow()

    /**
     * Non-null opens the "tasks added" dialog after a plan is accepted. dismissTaskAddedDialog
     * clears it.
     */
    private val _taskAddedInfo = MutableStateFlow<TaskAddedInfo?>(null)
    val taskAddedInfo: StateFlow<TaskAddedInfo?> = _taskAddedInfo.asStateFlow()

    /**
     * Shows the favorite success prompt. favoriteSuccessSourceType records what caused it:
     * "CONTENT_MARK" for a message, "DECISION_CARD" for a strategy item.
     */
    private val _showFavoriteSuccess = MutableStateFlow(false)
    val showFavoriteSuccess: StateFlow<Boolean> = _showFavoriteSuccess.asStateFlow()

    private val _favoriteSuccessSourceType = MutableStateFlow<String?>(null)
    val favoriteSuccessSourceType: StateFlow<String?> = _favoriteSuccessSourceType.asStateFlow()

    /**
     * One-shot navigation signal. extraBufferCapacity 1 lets tryEmit succeed without suspending.
     * There is no replay, so an emission made while nothing collects is dropped.
     */
    private val _navigateToFavorites = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val navigateToFavorites: Flow<Unit> = _navigateToFavorites

    /**
     * Set when a favorite request fails or throws; dismissFavoriteError clears it.
     */
    private val _favoriteError = MutableStateFlow(false)
    val favoriteError: StateFlow<Boolean> = _favoriteError.asStateFlow()

    /**
     * Suggestions shown in the opening area. Only updateDisplayState fills it, and only from a
     * non-empty opening list, so it keeps its last content otherwise.
     */
    private val _suggestions = MutableStateFlow<List<SuggestionCard>>(emptyList())
    val suggestions: StateFlow<List<SuggestionCard>> = _suggestions.asStateFlow()

    /** 底部指引操作按钮 */
    private val _guideActions = MutableStateFlow<List<GuideAction>>(emptyList())
    val guideActions: StateFlow<List<GuideAction>> = _guideActions.asStateFlow()

    private val _reviewCard = MutableStateFlow(ReviewCardData())

    /** 当前选中的底部功能入口（为空表示未选择） */
    private val _selectedGuideActionId = MutableStateFlow<String?>(null)
    val selectedGuideActionId: StateFlow<String?> = _selectedGuideActionId.asStateFlow()

    /**
     * Starts from the default resource. onGuideActionClicked switches it to the selected action's
     * prompt and back to the default on deselect.
     */
    private val _composerPlaceholder = MutableStateFlow(
        application.getString(R.string.chat_composer_placeholder_default)
    )
    val composerPlaceholder: StateFlow<String> = _composerPlaceholder.asStateFlow()

    /**
     * Ids of thinking cards the user expanded. onToggleThinkingCardExpand toggles them, and the
     * set is emptied when the history list opens.
     */
    private val _expandedThinkingCards = MutableStateFlow<Set<String>>(emptySet())
    val expandedThinkingCards: StateFlow<Set<String>> = _expandedThinkingCards.asStateFlow()

    /** 等待播放确认动画的信息确认卡片消息 ID */
    private val _pendingInfoConfirmAnimations = MutableStateFlow<Set<String>>(emptySet())
    val pendingInfoConfirmAnimations: StateFlow<Set<String>> = _pendingInfoConfirmAnimations.asStateFlow()

    /**
     * Last non-blank prologue from a WelcomeMessage event; a blank prologue leaves the previous
     * value.
     */
    private val _welcomePrologue = MutableStateFlow<String?>(null)
    val welcomePrologue: StateFlow<String?> = _welcomePrologue.asStateFlow()

    /**
     * Conversation id from the server. While it is null, every send path parks its action in
     * pendingSendAction and requests an id. The user id sent with a message is the second
     * "-"-separated part of this value.
     */
    private var currentContextId: String? = null

    /**
     * Set by onCleanContext. Afterwards updateDisplayState shows the opening on an empty page even
     * outside the floating-capsule scene.
     */
    private var hasClearedContextOnce = false

    /**
     * Set when the onboarding message is sent before any contextId exists. The next
     * ContextIdReceived then runs the parked send, skips its automatic history fetch, and clears
     * the flag.
     */
    private var suppressNextAutoFetchHistory = false

    /** 为 true 时下一次拉取不显示刷新状态 */
    private var suppressNextRefreshAnimation = false

    /** 续连拉取标志，handleHistoryList 据此区分普通补拉与续连补拉 */
    private var isResumeFetch = false

    /** 历史会话列表 */
    private val _historySessions = MutableStateFlow<List<ChatSession>>(emptyList())
    val historySessions: StateFlow<List<ChatSession>> = _historySessions.asStateFlow()

    /** 历史区域展示/收起状态 */
    private val _historyViewState = MutableStateFlow<HistoryViewState>(HistoryViewState.Hidden)
    val historyViewState: StateFlow<HistoryViewState> = _historyViewState.asStateFlow()

    private val _currentSessionLabel = MutableStateFlow("")
    val currentSessionLabel: StateFlow<String> = _currentSessionLabel.asStateFlow()

    /** 历史列表是否正在从服务端加载 */
    private val _isRefreshingHistory = MutableStateFlow(false)
    val isRefreshingHistory: StateFlow<Boolean> = _isRefreshingHistory.asStateFlow()

    /**
     * Cursor for the next older page. fetchServerHistory resets it to 0, and updateHistoryPaging
     * stores the value the server reports.
     */
    private var historyNextCursor: Int = 0
    /**
     * Whether an older page exists. loadMoreHistory sets it false while a page is in flight, and
     * back to true if the request fails.
     */
    private var hasMoreHistoryPages: Boolean = false

    /**
     * Either "manual" or "sug": where the last prompt came from. It is reported when a plan is
     * accepted; an unset value is reported as "manual".
     */
    private var lastPlanType: String? = null

    /** 是否在首次进入时展示开场白（灵动岛：24h 策略；正常入口：每次进入） */
    private var shouldShowOpeningOnEnter = false

    // Thinking 卡片状态
    private var isInThinkingFlow = false

    /**
     * Review card whose dwell time is being tracked. flushReviewCardTrack reports it once and
     * clears it together with currentReviewShownAtMillis.
     */
    private var currentReviewTrackingMessage: ChatMessage? = null

    /** 已发送用户消息 ID */
    private var currentUserMessageId: String? = null
    /**
     * Server message id of the card being handled. handleCardMetadata sets it, and the next
     * insertOrReplaceCardMessage or appendCardMessage takes it and clears it, so one id is used
     * for at most one card.
     */
    private var currentCardMessageId: String? = null
    /**
     * When the tracked review card was opened; the stay time is measured from it.
     */
    private var currentReviewShownAtMillis: Long? = null

    /** 建议卡片首次展示的时间戳 */
    private var suggestionShownAtMillis: Long? = null

    // 行动卡片展示时间，供无反馈埋点计算展示时长
    private var decisionCardShownAtMillis: Long? = null

    /**
     * True once MessageEnd or MessageStop has closed this round's stream. A later MessageReceived
     * then rewrites the finalized bubble instead of appending a second answer. Every send path
     * resets it to false.
     */
    private var isStreamFinalized = false

    /**
     * Id of the bubble finalizeTypingMessages turned into text. MessageReceived uses it to replace
     * that bubble, or to remove it when the final message is card-only.
     */
    private var finalizedAssistantId: String? = null

    // 流式状态
    private var isGenerationStopped = false

    /**
     * Marks the next history result as an automatic fetch rather than a user pull.
     * handleHistoryList reads and clears it, and every failure path clears it too.
     */
    private var isAutoFetchHistory = false

    /** 恢复了生成中的会话 */
    private var restoredGeneratingSession = false
    /**
     * The pending 30-second skeleton check. A new check replaces it; a timeline card, a stop or an
     * error cancels it.
     */
    private var skeletonWatchdogJob: Job? = null

    /** 历史提示自动收起任务 */
    private var promptTimeoutJob: Job? = null

    /** 开场入口卡片 */
    private val _openingReviewCard = MutableStateFlow<ChatMessage?>(null)
    /**
     * Exposed read-only. This class only clears it: in onCleanContext, and when a first automatic
     * fetch finds server history.
     */
    val openingReviewCard: StateFlow<ChatMessage?> = _openingReviewCard.asStateFlow()

    /** 开场决策收据 */
    private val _openingDecisionReceipt = MutableStateFlow<ChatMessage?>(null)
    val openingDecisionReceipt: StateFlow<ChatMessage?> = _openingDecisionReceipt.asStateFlow()


    /**
     * The order of these calls matters. loadHistory fills the session list that
     * restoreGeneratingStateIfNeeded inspects, and that restore may remove the last session before
     * initOpeningAndHistoryOnEnter checks whether history exists. sceneType is still null here, so
     * the normal-entry rule applies until setSceneType reruns the entry logic for the floating
     * capsule. Events buffered in the client are drained synchronously in observeChatboxEvents,
     * before enterChatPage launches its coroutine, so a buffered ContextIdReceived is already
     * stored when enterChatPage checks for an id.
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
     * Holds a timestamp rather than a flag. Each request writes a new value, so StateFlow, which
     * drops equal values, emits every time.
     */
    private val _requestComposerFocus = MutableStateFlow(0L)
    val requestComposerFocus: StateFlow<Long> = _requestComposerFocus.asStateFlow()

    /**
     * Keeps local ids unique within one millisecond. onCleanContext resets it to 0.
     */
    private var messageCounter = 0

    /**
     * Local ids take the form "msg_" + epoch millis + "_" + counter, for example "msg_<millis>_3"
     * for the third id. isEstablishedMessage and findLocalLatestMessageId treat the "msg_" prefix
     * as a local id that the server does not know.
     */
    private fun nextMessageId(): String = "msg_${System.currentTimeMillis()}_${++messageCounter}"

    private fun defaultComposerPlaceholder(): String = str(R.string.chat_composer_placeholder_default)

    /**
     * At or above 60 percent uses the "excellent" line, below it the "keep going" line: 60 gives
     * excellent, 59 gives keep going. Both the live review card and history card type 8 build
     * their summary here.
     */
    private fun buildYesterdayReviewSummary(completionPercent: Int): String {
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
     * The pending action is cleared before it runs, so an action that shows the dialog again
     * cannot run twice. setAgreed has already run, so a pending onSendMessage now passes the
     * authorization check and sends what is in the composer.
     */
    fun onAIAuthAgreed() {
        AIAuthorizationManager.setAgreed(app)
        _showAIAuthDialog.value = false
        val action = pendingAIAuthAction
        pendingAIAuthAction = null
        action?.invoke()
    }

    /**
     * Drops the pending action. The composer keeps its text, so sending again shows the dialog
     * again.
     */
    fun onAIAuthDisagreed() {
        _showAIAuthDialog.value = false
        pendingAIAuthAction = null
        showShortToast(str(R.string.ai_authorization_not_allowed_toast))
    }

    private fun isFloatingCapsuleScene(): Boolean = sceneType == "floatingCapsule"

    /**
     * The cached flag skips the network report once the tutorial is known to be complete.
     * onSendMessage's send action calls this after each message it hands to the socket.
     */
    private fun reportTutorialCompletedIfNeeded() {
        if (TutorialStatusManager.isCompletedCached()) return
        viewModelScope.launch { TutorialStatusManager.reportCompleted() }
    }

    // ══════════════════════════════════════════════════════════════
    //  Scene type
    // ══════════════════════════════════════════════════════════════

    /**
     * 设置场景类型；灵动岛场景下初始化开场白与历史
     * @param scene 场景类型
     */
    fun setSceneType(scene: String?) {
        LogUtil.d(TAG, "setSceneType: scene=$scene")
        // Stored before the check, so isFloatingCapsuleScene sees the new value. Other scenes do
        // not rerun the entry logic, since init has already applied the normal rule.
        sceneType = scene
        if (isFloatingCapsuleScene()) {
            initOpeningAndHistoryOnEnter()
        }
    }

    /**
     * 设置首建计划问答预填文案
     *
     * 将 Q1 + Q2 的回答拼成一句话，WebSocket 连接后作为用户消息发送。
     */
    fun setOnboardingAnswers(q1: String?, q2: String?) {
        // Both answers are trimmed and null becomes "", so an answer of only whitespace counts as
        // missing.
        val answer1 = q1?.trim().orEmpty()
        val answer2 = q2?.trim().orEmpty()

        LogUtil.i(TAG, "setOnboardingAnswers: q1=\"${answer1.take(30)}\", q2=\"${answer2.take(30)}\"")

        // The sentence depends on which answers are present: both give the stage-and-concern
        // sentence, only q2 gives the concern sentence, only q1 gives the stage sentence. With
        // neither, nothing is stored or sent.
        val msg = when {
            answer1.isNotEmpty() && answer2.isNotEmpty() ->
                "我目前人生阶段是${answer1}，最挂心的是$answer2"
            answer2.isNotEmpty() ->
                "我最挂心的是$answer2"
            answer1.isNotEmpty() ->
                "我目前人生阶段是${answer1}"
            else -> {
                LogUtil.w(TAG, "setOnboardingAnswers: both blank, skip onscreen send")
                return
            }
        }

        pendingOnboardingMessage = msg

        // Sends at once if the socket is connected; otherwise waits on the connection state and
        // sends when it reaches Connected.
        if (wsClient.isConnected) {
            flushPendingOnboardingMessage()
        } else {
            observeConnectedForOnboarding()
        }
    }

    /**
     * WebSocket 未连接时，监听连接就绪后自动发送预填消息
     */
    private fun observeConnectedForOnboarding() {
        // Only one collector waits at a time. A repeated call while one is waiting only replaces
        // pendingOnboardingMessage, which that collector will send.
        if (onboardingFlushJob?.isActive == true) return

        LogUtil.i(TAG, "observeConnectedForOnboarding: WS not connected, defer onboarding send")
        // The collector also requires pendingOnboardingMessage to be non-null, so a Connected
        // state that arrives after the message was flushed sends nothing.
        onboardingFlushJob = wsClient.connectionState
            .onEach { state ->
                if (state.phase == ConnectionPhase.Connected && pendingOnboardingMessage != null) {
                    flushPendingOnboardingMessage()
                }
            }
            .catch { e ->
                LogUtil.e(TAG, "observeConnectedForOnboarding error: ${e.message}")
            }
            .launchIn(viewModelScope)
    }

    /**
     * 将挂起的 onboarding 消息作为"用户首条消息"发出
     *
     * 与用户手动发消息走相同路径（onComposerTextChanged + onSendMessage）。
     */
    private fun flushPendingOnboardingMessage() {
        // Reading and clearing the message first makes the flush one-shot, even if both the direct
        // path and the collector reach it. When this runs inside the collector, cancelling the
        // collector's own job only takes effect at its next suspension point, so this function
        // still runs to the end.
        val message = pendingOnboardingMessage ?: return
        pendingOnboardingMessage = null
        onboardingFlushJob?.cancel()
        onboardingFlushJob = null

        LogUtil.i(TAG, "flushPendingOnboardingMessage: msg=\"${message.take(50)}\"")

        // 尚无 context 时跳过下一次自动拉取历史
        if (currentContextId == null) {
            // With no contextId, the send below is parked until ContextIdReceived. The flag makes
            // that event run the parked send and return without starting its usual history fetch.
            suppressNextAutoFetchHistory = true
        }

        lastPlanType = "manual"

        // Goes through the composer, so the same checks and message building as a typed send
        // apply; onSendMessage reads composerText from state.
        onComposerTextChanged(message)
        onSendMessage()
    }

    // ══════════════════════════════════════════════════════════════
    //  Next phase
    // ══════════════════════════════════════════════════════════════

    fun startNextPhase(planId: String) {
        LogUtil.i(TAG, "┌── startNextPhase: planId=$planId")

        val promptText = str(R.string.chat_open_next_phase)

        // Resets the per-round stream flags, so events of the new round are neither ignored as
        // stopped nor treated as already finalized.
        val userMsgId = nextMessageId()
        currentUserMessageId = userMsgId
        isGenerationStopped = false
        isStreamFinalized = false
        finalizedAssistantId = null

        val userMessage = ChatMessage(
            id = userMsgId,
            role = MessageRole.User,
            type = MessageType.UserText,
            text = promptText,
            status = MessageStatus.Sending,
        )
        // Cards on the last visible assistant message are cleared in the same update that appends
        // the user message, so an unanswered decision card does not stay tappable above the new
        // turn.
        _conversationState.update { state ->
            state.copy(
                messages = stripCardsBeforeUserMessage(state.messages) + userMessage,
                composerState = ComposerState.Sending,
                composerText = "",
            )
        }

        val contentParts = listOf(ContentPart(type = "text", text = promptText))
        // The plan id goes in the message metadata under "planId"; onNextPhase sends a "phaseId"
        // key instead.
        val meta = JsonObject().apply {
            addProperty("planId", planId)
        }

        // The lambda reads currentContextId when it runs, so a deferred send uses the id that
        // ContextIdReceived has just stored. For example "ctx-1001-ab" yields user id "1001"; an
        // id without a dash yields "".
        val sendAction: () -> Unit = {
            // userId 取 contextId 以 "-" 分隔的第二段，取不到时为空串
            val contextId = currentContextId
            val userId = contextId?.split("-")?.getOrNull(1).orEmpty()
            LogUtil.i(TAG, "│  startNextPhase: wsClient.sendMessage(msgId=$userMsgId, userId=$userId, planId=$planId)")
            wsClient.sendMessage(
                userMsgId,
                contentParts,
                userId = userId,
                mode = null,
                metadataData = meta,
            )
        }

        // A known contextId sends at once. Otherwise the action is parked and a new id requested;
        // the ContextIdReceived event that answers runs it.
        if (currentContextId != null) {
            sendAction()
        } else {
            LogUtil.i(TAG, "│  startNextPhase: contextId is null, pending until ready")
            pendingSendAction = sendAction
            wsClient.requestContextId(UserSessionManager.getUserId(app))
        }

        // The typing bubble is added whether the send went out now or was parked, so the UI shows
        // the wait either way.
        val assistantMsg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantTyping,
            status = MessageStatus.Sending,
        )
        // The typing bubble is added whether the send went out now or was deferred. generatingMessageId
        // points at it so streamed content can replace it.
        _conversationState.update { state ->
            state.copy(
                messages = state.messages + assistantMsg,
                generatingMessageId = assistantMsg.id,
                composerState = ComposerState.Generating,
            )
        }

        LogUtil.i(TAG, "└── startNextPhase: user msg + typing bubble added")
    }

    /**
     * Attaches this page to the shared socket as "chatbot". It then either reuses a contextId the
     * client already holds, fetching history for it at once, or asks the server for a new one. The
     * currentContextId == null check keeps an id that arrived through buffered events from being
     * overwritten.
     */
    private fun enterChatPage() {
        viewModelScope.launch {
            LogUtil.i(TAG, "┌── enterChatPage: attach + requestContextId")
            wsClient.attach("chatbot")
            val userId = UserSessionManager.getUserId(app)

            // wsClient 可能已持有 contextId，优先复用
            val cachedContextId = wsClient.contextId
            if (cachedContextId != null && currentContextId == null) {
                LogUtil.i(TAG, "│  enterChatPage: reusing existing contextId=$cachedContextId from wsClient")
                currentContextId = cachedContextId
                // The fetch starts from the first page and is flagged automatic, the same state
                // ContextIdReceived sets before its own fetch.
                historyNextCursor = 0
                isAutoFetchHistory = true
                fetchServerHistory()
            }

            LogUtil.i(TAG, "└── enterChatPage: userId=${userId}, wsConnected=${wsClient.isConnected}, contextId=${currentContextId}")

            // 如果仍无 contextId，新请求
            if (currentContextId == null) {
                wsClient.requestContextId(userId)
            }
        }
    }

    /**
     * 进入聊天页时决定展示状态：
     *
     *  - **灵动岛**：首次进入或距上次超过 24 小时展示开场白，24 小时内再次进入且有历史时展示历史记录
     *  - **正常入口**：每次进入都展示开场白
     */
    private fun initOpeningAndHistoryOnEnter() {
        // Checked after restoreGeneratingStateIfNeeded may have removed the session it restored,
        // so a live restored conversation does not count as history.
        val hasHistory = _historySessions.value.isNotEmpty()
        if (isFloatingCapsuleScene()) {
            initFloatingOpeningAndHistory(hasHistory)
        } else {
            initNormalOpeningAndHistory(hasHistory)
        }
        updateDisplayState()
    }

    /**
     * Normal entry hides the history list and shows the opening whatever the history holds.
     */
    private fun initNormalOpeningAndHistory(hasHistory: Boolean) {
        // 正常入口：每次进入都显示开场白
        _historyViewState.value = HistoryViewState.Hidden
        shouldShowOpeningOnEnter = true
        loadOpeningCard()
    }

    /**
     * A separate MMKV store for each user id, so each account keeps its own last-entry time.
     */
    private fun initFloatingOpeningAndHistory(hasHistory: Boolean) {
        val userId = UserSessionManager.getUserId(app)
        val mmkv = MMKV.mmkvWithID("chatbot_opening_$userId", MMKV.SINGLE_PROCESS_MODE)
        val lastTime = mmkv.decodeLong("last_enter_time", 0L)
        val now = System.currentTimeMillis()

        // 24 hours is 86,400,000 ms. The time is written only in this branch, so the window counts
        // from the last time the opening was shown here, not from the last entry. Example: opening
        // shown at hour 0; re-entry at hour 20 with history shows history; re-entry at hour 25
        // shows the opening again and restarts the window.
        if (lastTime == 0L || now - lastTime > 24 * 60 * 60 * 1000L) {
            // 首次进入或距上次超过 24h：展示开场白
            shouldShowOpeningOnEnter = true
            mmkv.encode("last_enter_time", now)
            loadOpeningCard()
        } else if (hasHistory) {
            // 24h 内再次进入：展示历史
            _historyViewState.value = HistoryViewState.Visible
            shouldShowOpeningOnEnter = false
        } else {
            // 无历史，显示开场白
            shouldShowOpeningOnEnter = true
            loadOpeningCard()
        }
    }

    /**
     * Recomputes the page flags from the history view state, the message list, the scene and the
     * entry flags, and copies loaded suggestions into the public flow. It is called after each
     * change to those inputs. Example: normal entry, empty conversation, history Hidden,
     * shouldShowOpeningOnEnter true and three opening cards: intro and suggestions both show; once
     * any visible message exists, both hide.
     */
    private fun updateDisplayState() {
        val historyState = _historyViewState.value
        val messages = _conversationState.value.messages
        // Only visible messages count, so hidden ones do not hide the opening.
        val hasMessages = messages.any { it.visibility }

        // 历史列表可见或已有可见消息时不显示开场白；
        // 否则在灵动岛场景、清空过上下文或需在进入时展示开场白时显示
        val showOpening = historyState != HistoryViewState.Visible
            && !hasMessages
            && (isFloatingCapsuleScene() || (hasClearedContextOnce || shouldShowOpeningOnEnter))
        // The intro can show with no cards; the suggestion row needs at least one loaded card.
        val hasOpeningCards = _openingSuggestions.value.isNotEmpty()
        val showIntro = showOpening
        val showSuggestion = showOpening && hasOpeningCards

        LogUtil.d(TAG, "updateDisplayState: historyState=$historyState, isFloating=${isFloatingCapsuleScene()}, hasClearedOnce=$hasClearedContextOnce, shouldShowOpening=$shouldShowOpeningOnEnter → showOpening=$showOpening, hasOpeningCards=$hasOpeningCards, showIntro=$showIntro, showSuggestion=$showSuggestion")

        _displayState.update { state ->
            state.copy(
                showIntro = showIntro,
                showSuggestion = showSuggestion,
                showGuideAction = _guideActions.value.isNotEmpty(),
            )
        }
        // Copied only when non-empty, so a failed reload leaves the suggestions already on screen.
        // The shown time is recorded only while the public list is still empty, so later reloads
        // keep the first timestamp used for dwell tracking.
        if (hasOpeningCards) {
            // 首次展示开场白卡片时记录时间一次，后续不再更新。
            if (_suggestions.value.isEmpty()) {
                suggestionShownAtMillis = System.currentTimeMillis()
            }
            _suggestions.value = _openingSuggestions.value
        }
    }

    // ── Opening Card ──────────────────────────────────────────────

    /** Load opening card suggestions from API */
    private fun loadOpeningCard(forceRefresh: Boolean = false) {
        // A plain load clears the list on failure. A forced refresh keeps what is shown and shows
        // a toast instead. In every case the loading flag drops and the display state is
        // recomputed.
        viewModelScope.launch {
            _suggestionsLoading.value = true
            try {
                // A forced refresh passes the current time; a plain load passes 0.
                val t = if (forceRefresh) System.currentTimeMillis() else 0L
                val response = openingCardApi.getTodaySuggestions(t)
                if (response.isSuccess && response.data != null) {
                    // Blank contents are dropped before at most three are taken. For example, five
                    // items with one blank give the first three non-blank ones.
                    val items = response.data
                        .filter { it.content.isNotBlank() }
                        .take(3)
                        .map { item ->
                            SuggestionCard(
                                title = item.content,
                                icon = item.icon,
                            )
                        }
                    _openingSuggestions.value = items
                } else if (!forceRefresh) {
                    _openingSuggestions.value = emptyList()
                } else {
                    ToastUtils.showShort(R.string.goal_plan_suggestion_load_failed)
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "Failed to load opening cards: ${e.message}", e)
                if (!forceRefresh) {
                    _openingSuggestions.value = emptyList()
                } else {
                    ToastUtils.showShort(R.string.goal_plan_suggestion_load_failed)
                }
            }
            _suggestionsLoading.value = false
            updateDisplayState()
        }
    }

    /**
     * Leave chat page - keep main WS connection, but detach chatbot.
     */
    fun leaveChatPage() {
        LogUtil.i(TAG, "leaveChatPage: detach chatbot, re-enable pending buffer")

        // The review card's dwell time is reported as having no follow-up, because the page is
        // closing.
        flushReviewCardTrack(hasFollowUp = false)

        // Track session end
        val totalUserRounds = _conversationState.value.messages.count {
            it.role == MessageRole.User &&
                it.type == MessageType.UserText &&
                it.visibility
        }
        ChatTrackingHelper.trackChatSessionEnd(totalUserRounds)

        // Re-enable buffering before detaching
        wsClient.enablePendingChatboxBuffer()

        // Detach chatbot
        viewModelScope.launch(NonCancellable) {
            // NonCancellable replaces the scope's Job in the launch context, so this coroutine is
            // not a child of viewModelScope and the detach still runs even when that scope has
            // been cancelled.
            wsClient.detach("chatbot")
        }
    }

    // ── ChatboxEvent Observer ───────────────────────────────────────────

    /** Logs WS connection state changes and resyncs history after a reconnect */
    private fun observeReconnect() {
        // Local to this collector. The first Connected state only sets it; only later Connected
        // states count as reconnects.
        var hasConnectedBefore = false
        wsClient.connectionState
            .onEach { state ->
                LogUtil.i(TAG, "WS state: phase=${state.phase}, reason=${state.reason}, retryCount=${state.retryCount}, contextId=${currentContextId}")
                if (state.phase == ConnectionPhase.Connected) {
                    if (hasConnectedBefore) {
                        // Reconnected: resync history (even mid-generation: that stream went with the old socket)
                        LogUtil.i(TAG, "WS reconnected, resume-fetch history (contextId=$currentContextId)")
                        // afterReconnect bypasses the generating check in onResumeFromBackground,
                        // so a stream cut off with the old socket is resynced from server history.
                        onResumeFromBackground(afterReconnect = true)
                    }
                    hasConnectedBefore = true
                }
            }
            .catch { e -> LogUtil.e(TAG, "observeReconnect error", e) }
            .launchIn(viewModelScope)
    }

    /**
     * Observe chatbox-scoped events from agentWsClient and forward to handleChatboxEvent.
     *
     * Each event is wrapped in try-catch to prevent a single bad event from killing the flow.
     */
    private fun observeChatboxEvents() {
        // Collected in viewModelScope, so collection ends when the view model is cleared.
        wsClient.chatboxEvents
            .onEach { event ->
                LogUtil.d(TAG, "ChatboxEvent received: ${event::class.simpleName}")
                try {
                    handleChatboxEvent(event)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "Error handling ChatboxEvent: ${event::class.simpleName}", e)
                }
            }
            .catch { e -> LogUtil.e(TAG, "observeChatboxEvents error", e) }
            .launchIn(viewModelScope)

        // Also drain any pending buffered messages
        drainPendingMessages()
    }

    /**
     * Drain and process pending messages buffered by agentWsClient.
     */
    private fun drainPendingMessages() {
        // Events that the client buffered while no chat page was attached are replayed through the
        // same handler, in arrival order. leaveChatPage turns that buffering back on.
        val pending = wsClient.drainPendingChatboxMessages()
        if (pending.isEmpty()) return

        LogUtil.i(TAG, "drainPendingMessages: processing ${pending.size} buffered events")

        for (event in pending) {
            try {
                handleChatboxEvent(event)
            } catch (e: Exception) {
                LogUtil.e(TAG, "Error handling pending event: ${event::class.simpleName}", e)
            }
        }

        updateDisplayState()
    }

    // 将聊天事件分发为会话状态更新、流式输出、卡片渲染与错误处理
    private fun handleChatboxEvent(event: ChatboxEvent) {
        // After a user stop, most stream, card and thinking branches return at once, so late
        // events of the stopped round change nothing. ContextIdReceived, MessageCreated,
        // WelcomeMessage and the logging-only events are handled regardless.
        when (event) {
            is ChatboxEvent.MessageStart -> {
                // The check comes first, so a stopped round can neither clear cards nor reset
                // finalization.
                if (isGenerationStopped) return
                // 收到新消息 → 清除决策建议卡（REPLACE 语义）
                clearDecisionCard()
                // Unconfirmed info-confirm cards are marked confirmed, which disables their
                // buttons once the assistant starts answering.
                clearInfoConfirmButtons()
                // 新轮流式开始，重置 finalize 标记
                isStreamFinalized = false
                finalizedAssistantId = null

                // 服务端 AI 消息 ID 已被其他消息占用时不使用
                var serverAiMsgId = event.messageId
                // Snapshot used only for the id decisions below; the later updates work on the
                // current state.
                val s0 = _conversationState.value
                LogUtil.i(TAG, "┌── MessageStart: genId=${s0.generatingMessageId}, serverAiId=$serverAiMsgId, msgCount=${s0.messages.size}")
                val genId = s0.generatingMessageId

                // A server id already held by any message, such as a user message that took it
                // through MessageCreated, is dropped, so two messages never share an id.
                if (!serverAiMsgId.isNullOrEmpty()) {
                    val conflictDetected = s0.messages.any { it.id == serverAiMsgId }
                    if (conflictDetected) {
                        LogUtil.w(TAG, "MessageStart: serverAiId=$serverAiMsgId already used by another message, ignoring")
                        serverAiMsgId = null
                    }
                }

                // No placeholder exists, for example when the server starts a reply without a
                // local send. A new typing bubble is created with the server id, or a random UUID
                // when there is none.
                if (genId == null) {
                    // 创建 typing 占位气泡
                    val newTypingId = serverAiMsgId ?: java.util.UUID.randomUUID().toString()
                    val typingMessage = ChatMessage(
                        id = newTypingId,
                        role = MessageRole.Assistant,
                        type = MessageType.AssistantTyping,
                        text = "",
                        status = MessageStatus.Sending
                    )
                    _conversationState.update { state ->
                        state.copy(
                            messages = state.messages + typingMessage,
                            generatingMessageId = typingMessage.id,
                            composerState = ComposerState.Generating
                        )
                    }
                    LogUtil.d(TAG, "MessageStart: created typing bubble id=${typingMessage.id}")
                } else if (!serverAiMsgId.isNullOrEmpty() && genId != serverAiMsgId) {
                    // 将占位 AI ID 替换为服务端的 messageId
                    val mappedId: String = serverAiMsgId
                    // The placeholder keeps its position and content and only takes the server id.
                    // generatingMessageId follows it, so later deltas still target it.
                    _conversationState.update { state ->
                        val updated = state.messages.toMutableList()
                        val idx = updated.indexOfFirst { it.id == genId }
                        if (idx >= 0) {
                            val oldMsg = updated[idx]
                            updated[idx] = oldMsg.copy(id = mappedId)
                        }
                        state.copy(messages = updated, generatingMessageId = mappedId)
                    }
                    LogUtil.d(TAG, "MessageStart: mapped AI message id $genId → $mappedId")
                } else {
                    LogUtil.d(TAG, "MessageStart: typing bubble already exists genId=$genId, skipping")
                }
            }
            is ChatboxEvent.MessageDelta -> {
                if (isGenerationStopped) return
                // 在 MessageEnd 之前就映射 AI 消息 ID
                tryMapGeneratingMessageId(event.messageId)
                // Stream into buffer and let typewriter consume gradually
                streamBuffer.append(event.content)
                // Starts the drain only if no typewriter job is active; an active job picks up the
                // appended text on its next step.
                startTypewriterIfNeeded()
            }
            is ChatboxEvent.MessageEnd -> {
                if (isGenerationStopped) return
                // map generating message ID from serverMessageId
                tryMapGeneratingMessageId(event.messageId)

                LogUtil.i(TAG, "├── MessageEnd: PRE msgCount=${_conversationState.value.messages.size}, genId=${_conversationState.value.generatingMessageId}")

                // The remaining buffered text must reach the bubble before finalizeTypingMessages
                // runs, because that call removes empty typing bubbles and clears the generating
                // id this flush writes to.
                flushStreamBuffer()
                finalizeTypingMessages()
                // Set after finalizing, so a following MessageReceived rewrites
                // finalizedAssistantId instead of appending a duplicate answer.
                isStreamFinalized = true
                // With the user message id cleared, a later stop sends an empty id.
                currentUserMessageId = null
                // 消息持久化：流式结束时保存会话
                saveCurrentSession()
                val postCount = _conversationState.value.messages.size
                val postTypes = _conversationState.value.messages.map { it.type.name }
                LogUtil.i(TAG, "└── MessageEnd: POST msgCount=$postCount, types=$postTypes")
            }
            is ChatboxEvent.MessageStop -> {
                // Logged before the stop check, so stops that arrive for an already stopped round
                // still appear in the log.
                LogUtil.i(TAG, "── MessageStop: contextId=${event.contextId}, messageId=${event.messageId}")
                if (isGenerationStopped) return
                // Unlike MessageEnd, buffered text is discarded here rather than flushed.
                stopTypewriter()
                // Unfinished timeline cards and thinking cards are closed as stopped before typing
                // bubbles are finalized.
                markTimelineCardStopped()
                finalizeTypingMessages()
                isStreamFinalized = true
                currentUserMessageId = null
                // 用 messageId 映射本轮最后一条 AI 消息的 ID（该 ID 未被非 AI 消息占用时）
                val stopMessageId = event.messageId
                // The stop id goes to the last non-typing assistant message, unless a user or
                // system message already holds it. For example, if the user message took this id
                // through MessageCreated, nothing is renamed.
                if (!stopMessageId.isNullOrEmpty()) {
                    _conversationState.update { state ->
                        val updated = state.messages.toMutableList()
                        var idx = updated.indexOfLast {
                            it.role == MessageRole.Assistant && it.type != MessageType.AssistantTyping
                        }
                        val messageIdUsedByUser = updated.any {
                            it.id == stopMessageId && it.role != MessageRole.Assistant
                        }
                        if (idx >= 0 && updated[idx].id != stopMessageId && !messageIdUsedByUser) {
                            updated[idx] = updated[idx].copy(id = stopMessageId)
                            LogUtil.d(TAG, "MessageStop: mapped AI message id → $stopMessageId")
                        }
                        state.copy(messages = updated)
                    }
                }
                // 消息持久化：流式停止时保存会话
                saveCurrentSession()
            }
            is ChatboxEvent.MessageReceived -> {
                // Carries the complete text and optional card metadata, and reconciles them with
                // what the stream left behind: a bubble that already has the server id, a typing
                // placeholder, a finalized bubble, or nothing.
                if (isGenerationStopped) return
                LogUtil.i(TAG, "┌── MessageReceived: textLen=${event.text.length}, hasMetadata=${event.metadata != null}, metadataSize=${event.metadata?.size()}, msgType=${event.msgType}, visibility=${event.visibility}, eventMessageId=${event.messageId}")
                val s0 = _conversationState.value
                LogUtil.i(TAG, "│  PRE: msgCount=${s0.messages.size}, genId=${s0.generatingMessageId}, isStreamFinalized=$isStreamFinalized")

                // 此消息可能只有卡片 metadata，无正文（metadata-only 消息）。
                // receivedMsgId 用作 AI 消息 ID；不可用时生成本地 UUID 作为 fallback。
                val receivedMsgId = event.messageId
                // With text, the steps are tried in order: replace the assistant message that
                // already has the server id; replace the typing bubble; rewrite the finalized
                // bubble; append when the composer is idle; otherwise only end generation.
                if (event.text.isNotEmpty()) {
                    _conversationState.update { state ->
                        val currentGenId = state.generatingMessageId
                        LogUtil.d(TAG, "MessageReceived UPDATE: genId=$currentGenId, isStreamFinalized=$isStreamFinalized, text=\"${event.text.take(30)}\", serverMsgId=$receivedMsgId")
                        // 先按 serverMsgId 匹配已有的 AI 消息并原地替换
                        val matchedBySrvIdx = if (!receivedMsgId.isNullOrEmpty())
                            state.messages.indexOfFirst { it.id == receivedMsgId && it.role == MessageRole.Assistant }
                        else -1
                        // For example, a bubble that MessageDelta renamed to the server id is
                        // overwritten here with the full text and becomes a Sent AssistantText.
                        if (matchedBySrvIdx >= 0) {
                            val updatedMsg = state.messages[matchedBySrvIdx].copy(
                                text = event.text,
                                type = MessageType.AssistantText,
                                status = MessageStatus.Sent,
                                visibility = event.visibility
                            )
                            val updated = state.messages.toMutableList()
                            updated[matchedBySrvIdx] = updatedMsg
                            LogUtil.d(TAG, "MessageReceived: matched by serverMsgId=$receivedMsgId, replaced in place (idx=$matchedBySrvIdx)")
                            state.copy(
                                messages = updated,
                                generatingMessageId = null,
                                composerState = ComposerState.Idle
                            )
                        } else {
                            // receivedMsgId 已绑定给其他消息时改用本地 UUID
                            val safeId = if (!receivedMsgId.isNullOrEmpty()) {
                                // An id held by the generating bubble itself is allowed, because
                                // that bubble is about to be replaced.
                                val idUsedByOther = state.messages.any {
                                    it.id == receivedMsgId && it.id != currentGenId
                                }
                                if (idUsedByOther) {
                                    LogUtil.w(TAG, "MessageReceived: receivedMsgId=$receivedMsgId already used by another message, fallback to local UUID")
                                    null
                                } else receivedMsgId
                            } else receivedMsgId
                            // The typing bubble is swapped for a new message, so the result takes
                            // safeId or a fresh UUID, not the placeholder's id.
                            if (currentGenId != null) {
                                val fullMsg = ChatMessage(
                                    id = safeId ?: java.util.UUID.randomUUID().toString(),
                                    role = MessageRole.Assistant,
                                    type = MessageType.AssistantText,
                                    text = event.text,
                                    status = MessageStatus.Sent,
                                    visibility = event.visibility
                                )
                                val updated = state.messages.map { if (it.id == currentGenId) fullMsg else it }
                                LogUtil.d(TAG, "MessageReceived: replaced typing bubble genId=$currentGenId → fullMsg.id=${fullMsg.id}, newMsgCount=${updated.size}")
                                state.copy(
                                    messages = updated,
                                    generatingMessageId = null,
                                    composerState = ComposerState.Idle
                                )
                            } else if (isStreamFinalized) {
                                // 流已 finalize 后收到正式文本，
                                // 原地更新本轮的 AssistantText，不追加新条目。
                                val statsIdx = if (finalizedAssistantId != null) {
                                    // finalizedAssistantId may point at a message that was renamed
                                    // or removed since. indexOfFirst then gives -1 and the text is
                                    // appended as a new message.
                                    state.messages.indexOfFirst { it.id == finalizedAssistantId }
                                } else -1
                                if (statsIdx >= 0) {
                                    // The bubble keeps its own id when safeId is null.
                                    val mappedId = safeId ?: state.messages[statsIdx].id
                                    val updated = state.messages[statsIdx].copy(
                                        id = mappedId,
                                        text = event.text,
                                        visibility = event.visibility
                                    )
                                    val list = state.messages.toMutableList()
                                    list[statsIdx] = updated
                                    LogUtil.d(TAG, "MessageReceived: stream finalized, replaced current round AssistantText id=${updated.id}")
                                    state.copy(
                                        messages = list,
                                        generatingMessageId = null,
                                        composerState = ComposerState.Idle
                                    )
                                } else {
                                    // 本轮没有 AssistantText，追加新消息
                                    val newMsg = ChatMessage(
                                        id = safeId ?: java.util.UUID.randomUUID().toString(),
                                        role = MessageRole.Assistant,
                                        type = MessageType.AssistantText,
                                        text = event.text,
                                        status = MessageStatus.Sent,
                                        visibility = event.visibility
                                    )
                                    LogUtil.d(TAG, "MessageReceived: stream finalized, no current round AssistantText, appending new id=${newMsg.id}")
                                    state.copy(
                                        messages = state.messages + newMsg,
                                        generatingMessageId = null,
                                        composerState = ComposerState.Idle
                                    )
                                }
                            } else {
                                // 无 genId 且未 finalize：仅在 composer 空闲时追加为新消息
                                if (state.composerState == ComposerState.Idle) {
                                    // Appended only while the composer is idle, so a final message
                                    // that has no placeholder does not show up while the user is
                                    // sending or a reply is generating.
                                    val fullMsg = ChatMessage(
                                        id = safeId ?: java.util.UUID.randomUUID().toString(),
                                        role = MessageRole.Assistant,
                                        type = MessageType.AssistantText,
                                        text = event.text,
                                        status = MessageStatus.Sent,
                                        visibility = event.visibility
                                    )
                                    LogUtil.i(TAG, "MessageReceived: no typing bubble, appending as new message id=${fullMsg.id}")
                                    state.copy(
                                        messages = state.messages + fullMsg,
                                        generatingMessageId = null
                                    )
                                } else {
                                    // 非空闲状态：只重置 composer
                                    LogUtil.d(TAG, "MessageReceived: genId is NULL but composerState=${state.composerState}, finalizing")
                                    // Outside Idle the text is dropped and only the composer is
                                    // released.
                                    state.copy(
                                        generatingMessageId = null,
                                        composerState = ComposerState.Idle
                                    )
                                }
                            }
                        }
                    }
                    val s1 = _conversationState.value
                    LogUtil.i(TAG, "└── MessageReceived POST: msgCount=${s1.messages.size}, types=${s1.messages.map { it.type.name }}")
                } else {
                    // 无正文（可能仅有卡片 metadata）：不生成文本气泡，
                    // 移除 typing 占位（或本轮已 finalize 的 AssistantText）并释放 genId
                    LogUtil.w(TAG, "MessageReceived: event.text is EMPTY (card-only message), eventMessageId=$receivedMsgId")
                    // Without text no bubble is created. The typing placeholder, or the finalized
                    // streamed bubble when nothing is generating, is removed, so a card-only reply
                    // leaves neither an empty bubble nor a duplicate text.
                    val currentGenId = _conversationState.value.generatingMessageId
                    _conversationState.update { state ->
                        val updatedMsgs = if (currentGenId != null) {
                            state.messages.filter { it.id != currentGenId }
                        } else if (isStreamFinalized && finalizedAssistantId != null) {
                            state.messages.filter { it.id != finalizedAssistantId }
                        } else {
                            state.messages
                        }
                        // The composer returns to Editing if the user typed in the meantime,
                        // otherwise to Idle.
                        state.copy(
                            messages = updatedMsgs,
                            generatingMessageId = null,
                            composerState = if (state.composerText.isNotBlank()) ComposerState.Editing else ComposerState.Idle
                        )
                    }
                }

                // 处理 metadata 卡片渲染
                val metadata = event.metadata
                // Cards are handled after the text update, so a card that attaches to the latest
                // assistant text, such as a decision card or a questionnaire, finds the bubble
                // just written.
                if (metadata != null && metadata.size() > 0) {
                    LogUtil.i(TAG, "MessageReceived: processing metadata, keys=${metadata.keySet()}, serverMsgId=${event.messageId}")
                    handleCardMetadata(metadata, event.messageId)
                } else {
                    LogUtil.d(TAG, "MessageReceived: no metadata")
                }

                // The round is over for stop purposes; a later stop sends an empty id.
                currentUserMessageId = null
                // 消息持久化：完整消息收到后保存会话
                saveCurrentSession()
            }
            is ChatboxEvent.Error -> {
                // 用户已手动停止生成时，忽略错误处理
                LogUtil.e(TAG, "┌── AI Error: ${event.errorMessage}, isGenerationStopped=$isGenerationStopped")
                val s0 = _conversationState.value
                // A stop has already cleaned up the round, so the error is only logged.
                if (isGenerationStopped) {
                    LogUtil.i(TAG, "└── AI Error: skipped (user already stopped)")
                    return
                }
                LogUtil.e(TAG, "│  msgCount=${s0.messages.size}, genId=${s0.generatingMessageId}")
                // stop typewriter so it doesn't write to replaced message
                stopTypewriter()
                // Both typewriters stop first, so neither writes into messages that this update is
                // about to rewrite.
                stopThinkingTypewriter()
                // Every message is scanned, not only this round's, so older stuck typing bubbles
                // and skeletons are failed too.
                _conversationState.update { state ->
                    val updated = state.messages.map { msg ->
                        when {
                            // A typing bubble keeps any partial text and only shows the error
                            // message when it is empty. A timeline card that is still Sending, or
                            // has no days, becomes an empty failed text. A thinking card that has
                            // not ended is ended, and one with an incomplete timeline is failed;
                            // both get the command "Error".
                            msg.type == MessageType.AssistantTyping -> msg.copy(
                                type = MessageType.AssistantText,
                                text = msg.text.ifEmpty { event.errorMessage },
                                status = MessageStatus.Failed
                            )
                            // placeholder timeline card should degrade to failed text
                            msg.type == MessageType.AssistantTimelineCard && msg.timelineCard != null
                                    && (msg.status == MessageStatus.Sending || msg.timelineCard?.days?.isEmpty() == true) -> msg.copy(
                                type = MessageType.AssistantText,
                                text = "",
                                status = MessageStatus.Failed,
                                timelineCard = null
                            )
                            // ThinkingCard stuck in non-End state → mark as ended so UI exits "thinking"
                            msg.type == MessageType.AssistantThinkingCard
                                    && msg.thinkingCard != null
                                    && msg.thinkingCard.status != ThinkingCardStatus.End -> msg.copy(
                                thinkingCard = msg.thinkingCard.copy(
                                    status = ThinkingCardStatus.End,
                                    systemCallCmd = "Error"
                                ),
                                status = MessageStatus.Failed
                            )
                            // 也处理在 thinkingCard.status=End 但 timeline 未完成的情况
                            msg.type == MessageType.AssistantThinkingCard
                                    && msg.thinkingCard != null
                                    && msg.thinkingCard.status == ThinkingCardStatus.End
                                    && msg.thinkingCard.isTimelineComplete == false -> msg.copy(
                                thinkingCard = msg.thinkingCard.copy(
                                    systemCallCmd = "Error"
                                ),
                                status = MessageStatus.Failed
                            )
                            else -> msg
                        }
                    }
                    // The composer goes to Editing if text is waiting, otherwise to Idle.
                    state.copy(messages = updated, generatingMessageId = null,
                        composerState = if (state.composerText.isNotBlank()) ComposerState.Editing else ComposerState.Idle)
                }
                // reset thinking flow state on AI error
                isInThinkingFlow = false
                // With the card id cleared, the next thinking delta starts a new card.
                thinkingCardMessageId = null
                thinkingAccumulatedText.clear()
                currentUserMessageId = null
                // No skeleton is left to recover, so the watchdog is cancelled.
                cancelSkeletonWatchdog()
                // persist error state
                saveCurrentSession()
                val s1 = _conversationState.value
                LogUtil.e(TAG, "└── AI Error handled, msgCount=${s1.messages.size}")
                // 非用户暂停导致的中断：上传日志
                if (!isGenerationStopped) {
                    LogUtil.e(TAG, "Chat stopped by error (not user pause), uploading log. error=${event.errorMessage}")
                    // Each error handled here also uploads the log file through LogUtil.
                    LogUtil.uploadLogFile()
                }
            }
            is ChatboxEvent.ContextIdReceived -> {
                LogUtil.i(TAG, "┌── ContextIdReceived: ${event.contextId}")
                // Stored before the parked send runs, because that send reads the user id from
                // currentContextId.
                currentContextId = event.contextId

                // 执行此前缓存的待发送动作
                pendingSendAction?.let {
                    // Cleared before the call, so a send that parks a new action is not wiped out
                    // afterwards.
                    pendingSendAction = null
                    it.invoke()
                }

                // onboarding 首次发送时跳过一次自动拉取历史
                if (suppressNextAutoFetchHistory) {
                    suppressNextAutoFetchHistory = false
                    LogUtil.i(TAG, "│  ContextIdReceived: skip auto-fetch history (onboarding first send)")
                    return
                }

                // 重置分页状态并自动拉取历史
                historyNextCursor = 0
                // A new context pages from the beginning, and the result is flagged automatic, so
                // it merges into local history instead of being handled as a user pull.
                isAutoFetchHistory = true
                fetchServerHistory()
            }
            is ChatboxEvent.Init -> {
                LogUtil.i(TAG, "── Init: messageId=${event.messageId}, contextId=${event.contextId}, clientMessageId=${event.clientMessageId}")
            }
            is ChatboxEvent.Debug -> {
                LogUtil.d(TAG, "── Debug event received")
            }
            is ChatboxEvent.WelcomeMessage -> {
                LogUtil.i(TAG, "── WelcomeMessage: \"${event.prologue.take(50)}\"")
                // 非空白的开场白保存为状态
                if (event.prologue.isNotBlank()) {
                    // A blank prologue is ignored and the earlier one stays.
                    _welcomePrologue.value = event.prologue
                }
            }
            is ChatboxEvent.HistoryList -> {
                // WebSocket HISTORY_LIST 路径不使用，分页统一走 HTTP（fetchServerHistory）。
                LogUtil.i(TAG, "── HistoryList received via WebSocket (ignored, using HTTP)")
            }
            is ChatboxEvent.CardMessage -> {
                if (isGenerationStopped) return
                LogUtil.i(TAG, "── CardMessage received (${event.cardData.length} chars, messageId=${event.messageId}): ${event.cardData.take(200)}")
                try {
                    // Parse errors, including cardData that is not an object or a cardType that is
                    // not a number, fall into the catch below and drop only this card.
                    val cardJson = com.google.gson.JsonParser.parseString(event.cardData).asJsonObject
                    // cardData 格式为 { "cardType": N, "data": {...} }
                    if (cardJson.has("cardType")) {
                        // cardType is read only from the top level here; the data object travels
                        // separately.
                        val cardType = cardJson.get("cardType")?.asInt
                        val dataObj = cardJson.getAsJsonObject("data")
                        LogUtil.i(TAG, "CardMessage: cardType=$cardType")

                        // Types 6 and 7 refresh the last suggestion or task-recommend card in
                        // place instead of appending a new one. Every other type goes through
                        // handleCardMetadata with the whole object, which reads cardType from the
                        // top level and data from inside.
                        if (cardType == 6) {
                            refreshSuggestionListCard(dataObj)
                        } else if (cardType == 7) {
                            refreshTaskRecommendCard(dataObj)
                        } else {
                            // 其他 cardType 走 metadata 渲染路径
                            handleCardMetadata(cardJson, event.messageId)
                        }
                    } else {
                        LogUtil.w(TAG, "CardMessage: missing cardType field, keys=${cardJson.keySet()}")
                    }
                } catch (e: Exception) {
                    LogUtil.e(TAG, "CardMessage parse FAILED: ${e.message}", e)
                }
            }
            is ChatboxEvent.Status -> { LogUtil.i(TAG, "── Status: stage=${event.stage}, message=${event.message}") }
            is ChatboxEvent.ToolStart -> { LogUtil.i(TAG, "── ToolStart: name=${event.name}, callId=${event.callId}") }
            is ChatboxEvent.ToolDone -> { LogUtil.i(TAG, "── ToolDone: name=${event.name}, callId=${event.callId}, error=${event.error}") }
            is ChatboxEvent.Dispatch -> {
                // Dispatch 阶段追踪决策建议：只上报非来自 entry 已上报的渠道
                LogUtil.i(TAG, "── Dispatch: agent=${event.agent}, mode=${event.mode}")
                // Only the suggestion agent counts. When the selected guide action's label is the
                // literal 决策建议, onGuideActionClicked has already reported entry_sug, so user_input
                // is not reported a second time.
                if (event.agent == "suggestion") {
                    val guideLabel = _selectedGuideActionId.value?.let { actionId ->
                        _guideActions.value.find { it.id == actionId }?.label
                    }
                    if (guideLabel != "决策建议") {
                        LogUtil.i(TAG, "decision_feature_trigger: source=user_input (dispatch agent=suggestion, selectedGuideType=$guideLabel)")
                        ChatTrackingHelper.trackDecisionFeatureTrigger("user_input")
                    } else {
                        LogUtil.i(TAG, "decision_feature_trigger: skip user_input (selectedGuideType=决策建议, entry_sug already reported)")
                    }
                }
            }
            // ---------- Thinking 卡片事件（Plan mode）----------
            is ChatboxEvent.ThinkingStart -> {
                if (isGenerationStopped) return
                // Nothing is created here; the card is created lazily on the first ThinkingDelta.
                LogUtil.i(TAG, "── ThinkingStart (legacy, ignored)")
            }
            is ChatboxEvent.ThinkingDelta -> {
                if (isGenerationStopped) return
                handleThinkingDelta(event.content)
            }
            is ChatboxEvent.ThinkingEnd -> {
                if (isGenerationStopped) return
                // Only the flag is cleared here. The card is finished and the timeline skeleton
                // inserted when a RunLoopStart for task.generate_plan arrives.
                LogUtil.i(TAG, "── ThinkingEnd (skeleton trigger moved to RunLoopStart)")
                // 保留标志位，但不触发 skeleton。
                // skeleton 的触发由 runloop_start(agent="task.generate_plan") 负责。
                isInThinkingFlow = false
            }
            is ChatboxEvent.RunLoopStart -> {
                if (isGenerationStopped) return
                LogUtil.i(TAG, "── RunLoopStart: agent=${event.agent}, iteration=${event.iteration}")
                // Only iteration 0 of the plan agent ends thinking; later iterations of the same
                // run do nothing here.
                if (event.agent == "task.generate_plan" && event.iteration == 0) {
                    handleThinkingEnd()
                }
            }
            is ChatboxEvent.AgentCall -> {
                // 忽略
            }
            // ---------- clientMessageId ↔ serverMessageId 映射 ----------
            is ChatboxEvent.MessageCreated -> {
                LogUtil.i(TAG, "── MessageCreated: messageId=${event.messageId}, clientMessageId=${event.clientMessageId}, currentUserMessageId=$currentUserMessageId")
                // Only the latest local user message is mapped, and a MessageCreated for an older
                // client id is ignored. Switching currentUserMessageId to the server id lets a
                // later stopDialogue name the message the server knows.
                if (event.clientMessageId == currentUserMessageId) {
                    // 临时 ID → 服务端 ID 替换
                    currentUserMessageId = event.messageId
                    var userMessageUpdated = false
                    _conversationState.update { state ->
                        val updated = state.messages.toMutableList()
                        val idx = updated.indexOfLast { it.role == MessageRole.User && it.id == event.clientMessageId }
                        // If no user message has the client id, the last user message is renamed
                        // instead.
                        val found = if (idx >= 0) idx else updated.indexOfLast { it.role == MessageRole.User }
                        if (found >= 0) {
                            updated[found] = updated[found].copy(
                                id = event.messageId,
                                status = MessageStatus.Sent
                            )
                            userMessageUpdated = true
                        }
                        state.copy(messages = updated)
                    }
                    // Saved only when a message was renamed, so stored history carries the server
                    // id that later merges match on.
                    if (userMessageUpdated) {
                        saveCurrentSession()
                        LogUtil.i(TAG, "── MessageCreated: updated user message id to ${event.messageId} (persisted)")
                    }
                }
            }
        }
    }

    /**
     * Creates the card for a new reasoning phase. It marks the flow active, starts the timer,
     * clears the received text and the thinking typewriter, removes every typing bubble and
     * appends the card in Starting status. Only handleThinkingDelta calls it, and only when no
     * card id is set.
     */
    private fun handleThinkingStart() {
        LogUtil.i(TAG, "handleThinkingStart: beginning task analysis")
        isInThinkingFlow = true
        thinkingStartTime = System.currentTimeMillis()
        thinkingAccumulatedText.clear()
        stopThinkingTypewriter()

        val card = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantThinkingCard,
            thinkingCard = ThinkingCardData(status = ThinkingCardStatus.Starting)
        )
        thinkingCardMessageId = card.id
        _conversationState.update { state ->
            state.copy(messages = state.messages.filter { it.type != MessageType.AssistantTyping } + card)
        }
        saveCurrentSession()
    }

    /**
     * Queues reasoning text for the card. Empty deltas are ignored, the card is created on first
     * use, and deltas for a card that already failed are dropped. The text goes both to the full
     * record and to the typewriter queue.
     */
    private fun handleThinkingDelta(content: String) {
        if (content.isEmpty()) return
        if (thinkingCardMessageId == null) handleThinkingStart()
        val cardId = thinkingCardMessageId ?: return
        val currentMessage = _conversationState.value.messages.find { it.id == cardId }
        if (currentMessage?.status == MessageStatus.Failed) return
        thinkingAccumulatedText.append(content)
        thinkingBuffer.append(content)
        startThinkingTypewriterIfNeeded()
    }

    /**
     * Closes the thinking phase. It finds the open card, flushes its remaining text, and marks it
     * End with the summary title, the duration and the full text. It then inserts an empty
     * timeline skeleton right after the card, unless the last timeline card already is such a
     * skeleton, and starts the watchdog that waits for the real timeline.
     */
    private fun handleThinkingEnd() {
        isInThinkingFlow = false
        val elapsedMs = System.currentTimeMillis() - thinkingStartTime
        val summary = str(R.string.chat_task_analyzing_progress)
        LogUtil.i(TAG, "handleThinkingEnd: elapsed=${(elapsedMs / 1000).toInt()}s, textLen=${thinkingAccumulatedText.length}")

        var cardId = thinkingCardMessageId
        // With no tracked id, the last thinking card that has not ended is used, such as one
        // restored from history.
        if (cardId == null) {
            cardId = _conversationState.value.messages.lastOrNull {
                it.type == MessageType.AssistantThinkingCard &&
                it.thinkingCard != null &&
                it.thinkingCard?.status != ThinkingCardStatus.End
            }?.id
        }
        if (cardId == null) {
            LogUtil.w(TAG, "handleThinkingEnd: no active ThinkingCard found, skip")
            return
        }
        thinkingCardMessageId = cardId

        val currentState = _conversationState.value
        val targetCard = currentState.messages.find { it.id == cardId }
        // A card that an Error already failed gets no skeleton; the thinking state is reset
        // instead.
        if (targetCard?.status == MessageStatus.Failed) {
            thinkingCardMessageId = null
            thinkingAccumulatedText.clear()
            stopThinkingTypewriter()
            return
        }

        // Flushed before the update, so the drawn text is complete; the card's final content is
        // then taken from thinkingAccumulatedText.
        flushThinkingBuffer()

        // Whole seconds since thinkingStartTime, truncated: 12,900 ms gives 12.
        val elapsedSeconds = ((System.currentTimeMillis() - thinkingStartTime) / 1000).toInt()

        // Empty days plus Sending status mark a skeleton. saveCurrentSession, the watchdog, the
        // Error handler and markTimelineCardStopped all recognise it by these two values.
        val timelineCard = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantTimelineCard,
            timelineCard = TimelineCardData(),
            status = MessageStatus.Sending
        )

        _conversationState.update { state ->
            val updatedMessages = state.messages.map { msg ->
                if (msg.id == cardId) msg.copy(
                    thinkingCard = msg.thinkingCard?.copy(
                        status = ThinkingCardStatus.End,
                        title = summary,
                        durationSeconds = elapsedSeconds,
                        content = thinkingAccumulatedText.toString()
                    )
                ) else msg
            }

            // Only the last timeline card is checked, so a skeleton left by an earlier call is not
            // inserted twice.
            val hasSkeleton = updatedMessages.lastOrNull {
                it.type == MessageType.AssistantTimelineCard
            }?.let { last ->
                last.status == MessageStatus.Sending && last.timelineCard?.days?.isEmpty() == true
            } ?: false

            if (hasSkeleton) {
                LogUtil.i(TAG, "handleThinkingEnd: existing TimelineCard skeleton found, skip insert")
                state.copy(messages = updatedMessages)
            } else {
                // For example, with messages [user, thinking c, text], the skeleton goes in at
                // index 2, between the card and the text. If the card is no longer present, it
                // goes at the end.
                val insertIndex = updatedMessages.indexOfLast { it.id == cardId }
                val messagesWithTimeline = updatedMessages.toMutableList().apply {
                    add(if (insertIndex >= 0) insertIndex + 1 else updatedMessages.size, timelineCard)
                }
                state.copy(messages = messagesWithTimeline)
            }
        }
        saveCurrentSession()
        // The watchdog starts after the save, so the stored session already marks the skeleton as
        // still generating.
        startSkeletonWatchdog()
    }

    /**
     * Skeleton Watchdog: if TimelineCard skeleton remains after 30s,
     * fetch history to check the backend truth source and patch locally.
     */
    private fun startSkeletonWatchdog() {
        // Restarting cancels the previous wait, so only the latest skeleton's 30 seconds count.
        skeletonWatchdogJob?.cancel()
        skeletonWatchdogJob = viewModelScope.launch {
            delay(SKELETON_WATCHDOG_TIMEOUT_MS)
            val hasPendingSkeleton = _conversationState.value.messages.any {
                it.type == MessageType.AssistantTimelineCard &&
                    it.status == MessageStatus.Sending &&
                    it.timelineCard?.days?.isEmpty() == true
            }
            // If a timeline card arrived in time, no skeleton is left and the check ends without a
            // fetch.
            if (!hasPendingSkeleton) return@launch

            val contextId = currentContextId
            if (contextId.isNullOrEmpty()) return@launch

            LogUtil.w(TAG, "skeletonWatchdog: skeleton still pending after 30s, fetching history to recover")
            // With both flags set, handleHistoryList treats the result as an automatic resume
            // fetch and merges it into the live messages instead of showing the history list.
            isResumeFetch = true
            isAutoFetchHistory = true
            try {
                val result = withTimeout(HISTORY_FETCH_TIMEOUT_MS) { fetchSkeletonHistory(contextId) }
                if (result.isSuccess && result.data != null) {
                    handleHistoryList(result.data!!)
                } else {
                    LogUtil.w(TAG, "skeletonWatchdog: HTTP failed, code=${result.code}")
                    isAutoFetchHistory = false
                    isResumeFetch = false
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "skeletonWatchdog: HTTP error (${e::class.simpleName})", e)
                isAutoFetchHistory = false
                isResumeFetch = false
            }
        }
    }

    private fun cancelSkeletonWatchdog() {
        skeletonWatchdogJob?.cancel()
        skeletonWatchdogJob = null
    }

    /**
     * Entry point for card metadata from MessageReceived and CardMessage. It reads the card type
     * from the top level or from data, remembers the server message id for the card, stores any
     * phaseId, and dispatches by ChatCardType. A code other than 200 is only logged; the card is
     * still processed.
     */
    private fun handleCardMetadata(metadata: JsonObject, serverMessageId: String? = null) {
        LogUtil.i(TAG, "handleCardMetadata: raw metadata keys=${metadata.keySet()}")

        val serverCode = metadata.get("code")?.asInt
        val serverSuccess = metadata.get("success")?.asBoolean
        if (serverCode != null && serverCode != 200) {
            val msg = metadata.get("message")?.asString ?: "unknown"
            LogUtil.e(TAG, "handleCardMetadata: server error code=$serverCode, success=$serverSuccess, msg=$msg")
        }

        // The top-level cardType wins; a cardType inside data is used only when the top level has
        // none.
        val cardTypeInt = metadata.get("cardType")?.asInt
            ?: metadata.getAsJsonObject("data")?.get("cardType")?.asInt
        if (cardTypeInt == null) {
            LogUtil.w(TAG, "handleCardMetadata: cardType is null, metadata keys=${metadata.keySet()}")
            return
        }

        // The event's id wins over one inside the metadata. If both are null, the card keeps its
        // local id.
        val cardMessageId = serverMessageId ?: metadata.get("messageId")?.asString
        currentCardMessageId = cardMessageId

        val data = metadata.getAsJsonObject("data")
        LogUtil.i(TAG, "handleCardMetadata: cardType=$cardTypeInt, hasData=${data != null}, cardMsgId=$cardMessageId")

        // Stored before the type is checked, so even a card of unknown type updates phaseId.
        data?.get("phaseId")?.asString?.let {
            phaseId = it
            LogUtil.d(TAG, "Saved phaseId=$it")
        }

        // Numbers that map to no ChatCardType are logged and dropped.
        val cardType = ChatCardType.fromServerValue(cardTypeInt)
        if (cardType == null) {
            LogUtil.w(TAG, "Unknown cardType: $cardTypeInt")
            return
        }

        when (cardType) {
            ChatCardType.TIME_LINE_CARD -> handleTimelineCard(data)
            ChatCardType.SINGLE_LINE_LARGE_CARD_LIST -> handleSuggestionListCard(data)
            ChatCardType.SINGLE_LINE_LARGE_CARD_LIST_WITH_DIVIDE_LINE -> handleTaskRecommendCard(data)
            ChatCardType.NORMAL_CARD -> LogUtil.d(TAG, "NormalCard received, data=$data")
            ChatCardType.REFERENCES_POST_CARD -> LogUtil.d(TAG, "ReferencesPostCard received, data=$data")
            ChatCardType.REVIEW_CARD -> handleReviewCard(data)
            ChatCardType.SOLUTION_RECOMMEND_CARD -> handleSolutionRecommendCard(data)
            ChatCardType.MULTI_CHOICE_CARD -> handleMultiChoiceCard(data)
            ChatCardType.STRATEGY_PLAN_CARD -> handleStrategyPlanCard(data)
            // A missing isMultiple means single select.
            ChatCardType.DECISION_CARD -> {
                val isMultiple = data?.get("isMultiple")?.asBoolean ?: false
                handleDecisionCard(data, isMultiple)
            }
            ChatCardType.DECISION_RECEIPT -> handleDecisionReceipt(data, metadata)
            ChatCardType.INFO_CONFIRM_CARD -> handleInfoConfirmCard(data)
            // These types are built on the client, so a copy sent by the server is only logged.
            ChatCardType.ROUND_TAG_LIST, ChatCardType.REFERENCES_CONTENT_CARD -> {
                LogUtil.d(TAG, "Client-generated cardType received from server: $cardType")
            }
        }
    }

    /**
     * Builds the review card from data.reviewCard. A missing percent gives 0; for example, 75
     * gives a completionRate of 0.75 and the "excellent" summary. insertReviewCardMessage ignores
     * the card if the conversation already has a review card.
     */
    private fun handleReviewCard(data: JsonObject?) {
        if (data == null) {
            LogUtil.w(TAG, "handleReviewCard: data is null!")
            return
        }
        LogUtil.d(TAG, "handleReviewCard: raw data=$data")

        val reviewCardObj = data.getAsJsonObject("reviewCard")
        if (reviewCardObj == null) {
            LogUtil.w(TAG, "handleReviewCard: reviewCard is null!")
            return
        }

        val content = reviewCardObj.get("content")?.asString ?: ""
        val createdAt = reviewCardObj.get("createdAt")?.asString ?: ""
        val percent = reviewCardObj.get("yesterdayTaskCompletionPercent")?.asInt ?: 0

        val subtitle = formatStatsCutoffSubtitle(createdAt)
        val summary = buildYesterdayReviewSummary(percent)
        insertReviewCardMessage(
            ReviewCardData(
                title = str(R.string.chat_yesterday_review_title),
                subtitle = subtitle,
                completionLabel = str(R.string.chat_review_completion_label),
                completionRate = (percent / 100f),
                summary = summary,
                actionLabel = str(R.string.chat_review_expand_report),
                collapseLabel = str(R.string.chat_review_collapse_report),
                content = content,
            ),
        )
    }

    /**
     * Parses the plan timeline (title, goal, phaseId, start date, and days of tasks with rewards)
     * and puts it in place of the Sending skeleton, or after the last thinking card when there is
     * none. It then cancels the watchdog, relabels every thinking card with the short phase title,
     * adds the round tag and ends the thinking state.
     */
    private fun handleTimelineCard(data: JsonObject?) {
        if (data == null) {
            LogUtil.w(TAG, "handleTimelineCard: data is null!")
            return
        }
        LogUtil.d(TAG, "handleTimelineCard: raw data=$data")

        val title = data.get("title").asStringOrEmpty()
        val goal = data.get("goal").asStringOrEmpty()
        val phaseId = data.get("phaseId").asStringOrEmpty()
        val seriesStartDate = data.get("seriesStartDate").asStringOrEmpty()

        val daysArray = data.getAsJsonArray("days")

        // With no days array nothing changes, and any skeleton stays for the watchdog to recover.
        if (daysArray == null) {
            LogUtil.w(TAG, "handleTimelineCard: days array is null! data keys=${data.keySet()}")
            return
        }
        val days = daysArray.mapNotNull { dayEle ->
            val dayObj = dayEle.asJsonObject
            // A day whose "day" field yields no integer is dropped, along with its tasks.
            val dayVal = dayObj.get("day").asIntOrNull() ?: return@mapNotNull null

            val dayTitle = dayObj.get("title").asStringOrEmpty()

            val tasksArray = dayObj.getAsJsonArray("tasks")
            val tasks = tasksArray?.mapNotNull { taskEle ->
                try {
                    val taskObj = taskEle.asJsonObject

                    val rewardsArray = taskObj.getAsJsonArray("rewards")
                    val rewards = rewardsArray?.map { rwEle ->
                        val rwObj = rwEle.asJsonObject
                        val amount = rwObj.get("amount").asIntOrZero()
                        // Older payloads carry the reward kind under "type" instead of "rewardType"
                        val rewardType =
                            rwObj.get("rewardType").asStringOrEmpty().takeIf { it.isNotEmpty() }
                                ?: rwObj.get("type").asStringOrEmpty()
                        TimelineReward(amount = amount, type = rewardType)
                    } ?: emptyList()

                    TimelineTaskItem(
                        taskId = taskObj.get("taskId").asLongOrZero(),
                        desc = taskObj.get("desc").asStringOrEmpty(),
                        benefits = taskObj.get("benefits").asStringOrEmpty(),
                        status = taskObj.get("status").asStringOrEmpty(),
                        rewards = rewards,
                        estimatedTime = taskObj.get("estimatedDuration").asStringOrEmpty()
                    )
                } catch (e: Exception) {
                    LogUtil.w(TAG, "Failed to parse task: ${e.message}")
                    null
                }
            } ?: emptyList()

            TimelineDayData(day = dayVal, title = dayTitle, tasks = tasks)
        }
        LogUtil.d(TAG, "handleTimelineCard: title=$title, days=${days.size}")

        val cardData = TimelineCardData(
            title = title,
            goal = goal,
            phaseId = phaseId,
            seriesStartDate = seriesStartDate,
            days = days
        )

        // placeholderType makes this replace the last Sending timeline card, which is the skeleton
        // from handleThinkingEnd.
        insertOrReplaceCardMessage(
            ChatMessage(
                role = MessageRole.Assistant,
                type = MessageType.AssistantTimelineCard,
                status = MessageStatus.Sent,
                timelineCard = cardData
            ),
            placeholderType = MessageType.AssistantTimelineCard
        )

        // The real card has arrived, so there is nothing left for the watchdog to recover.
        cancelSkeletonWatchdog()
        // Switch every thinking card to the short analysis-phase label
        _conversationState.update { state ->
            state.copy(
                messages = state.messages.map { msg ->
                    if (msg.type == MessageType.AssistantThinkingCard && msg.thinkingCard != null) {
                        msg.copy(
                            thinkingCard = msg.thinkingCard.copy(
                                title = str(R.string.chat_task_analysis_phase_short),
                                isTimelineComplete = false,
                            ),
                        )
                    } else {
                        msg
                    }
                },
            )
        }
        // Adds the round tag only when the card has days; ensureRoundTagAfterTimeline skips empty
        // timelines.
        appendRoundTagIfNeeded()
        isInThinkingFlow = false
        thinkingCardMessageId = null
        thinkingAccumulatedText.clear()
    }

    /**
     * Reads card_item_list. Items without content are skipped, and if none remain nothing is
     * added. Unlike refreshSuggestionListCard, this always appends a new card through
     * appendCardMessage.
     */
    private fun handleSuggestionListCard(data: JsonObject?) {
        data ?: return
        val cardItemList = data.getAsJsonArray("card_item_list") ?: return
        val items = cardItemList.mapNotNull { ele ->
            val obj = ele.asJsonObject
            val content = obj.get("content")?.asString ?: return@mapNotNull null
            val jumpUrl = obj.get("jump_url")?.asString
            SuggestionCardItem(content = content, jumpUrl = jumpUrl)
        }
        if (items.isEmpty()) return
        appendCardMessage(
            ChatMessage(
                role = MessageRole.Assistant,
                type = MessageType.AssistantSuggestionCard,
                status = MessageStatus.Sent,
                suggestionCardList = SuggestionCardListData(items = items),
            ),
        )
    }

    /**
     * Same rules as the suggestion list: content is required, award and button text default to
     * empty strings, and the card is always appended as a new message.
     */
    private fun handleTaskRecommendCard(data: JsonObject?) {
        data ?: return
        val cardItemList = data.getAsJsonArray("card_item_list") ?: return
        val items = cardItemList.mapNotNull { ele ->
            val obj = ele.asJsonObject
            val content = obj.get("content")?.asString ?: return@mapNotNull null
            val award = obj.get("award")?.asString.orEmpty()
            val btnText = obj.get("btn_text")?.asString.orEmpty()
            val jumpUrl = obj.get("jump_url")?.asString
            TaskRecommendItem(content = content, award = award, btnText = btnText, jumpUrl = jumpUrl)
        }
        if (items.isEmpty()) return
        appendCardMessage(
            ChatMessage(
                role = MessageRole.Assistant,
                type = MessageType.AssistantTaskRecommendCard,
                status = MessageStatus.Sent,
                taskRecommendCard = TaskRecommendCardData(items = items),
            ),
        )
    }

    /**
     * Parses the solution recommendation card, both live and for history type 13. Options without
     * a title are skipped, and each option and each case is parsed in its own try, so one bad
     * entry is dropped alone. Returns null when no option is left, and callers then add nothing.
     */
    private fun parseSolutionRecommendCardData(data: JsonObject?): com.lorvoro.nook_client.chatbot.model.SolutionRecommendCardData? {
        if (data == null) {
            com.lorvoro.nook_client.baselib.utils.LogUtil.w(TAG, "parseSolutionRecommendCardData: data is null!")
            return null
        }
        
        com.lorvoro.nook_client.baselib.utils.LogUtil.d(TAG, "parseSolutionRecommendCardData: raw data=$data")
        
        val optionsArray = data.optJsonArray("options")
        val options = optionsArray?.mapNotNull { optionElement ->
            try {
                val optionObj = optionElement.asJsonObject
                
                // title 为空时跳过该选项
                val title = optionObj.get("title")?.asString.orEmpty()
                // Blank or missing titles skip the option before its cases are parsed.
                if (title.isBlank()) {
                    return@mapNotNull null
                }
                
                // 解析 cases 数组
                val casesArray = optionObj.optJsonArray("cases")
                val cases = casesArray?.mapNotNull { caseElement ->
                    try {
                        val caseObj = caseElement.asJsonObject
                        com.lorvoro.nook_client.chatbot.model.SolutionExperienceCase(
                            id = caseObj.get("id")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                            scene = caseObj.get("scene")?.asString.orEmpty(),
                            similarity = caseObj.get("similarity")?.takeIf { !it.isJsonNull }?.asFloat ?: 0f,
                            metadata = caseObj.optJsonObject("metadata")?.let { metaObj ->
                                com.lorvoro.nook_client.chatbot.model.SolutionCaseMetadata(
                                    sceneCategory = metaObj.get("scene_category")?.asString.orEmpty(),
                                    specificDecision = metaObj.optJsonArray("specific_decision")
                                        ?.mapNotNull { if (it.isJsonNull) null else it.asString } ?: emptyList(),
                                    summary = metaObj.get("summary")?.asString.orEmpty(),
                                    title = metaObj.get("title")?.asString.orEmpty()
                                )
                            } ?: com.lorvoro.nook_client.chatbot.model.SolutionCaseMetadata(),
                            profile = caseObj.optJsonObject("profile")?.let { profileObj ->
                                com.lorvoro.nook_client.chatbot.model.SolutionCaseProfile(
                                    gender = profileObj.get("gender")?.asString.orEmpty(),
                                    currentAge = profileObj.get("current_age")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                                    school = profileObj.get("school")?.asString.orEmpty(),
                                    educational = profileObj.get("educational")?.asString.orEmpty(),
                                    params = profileObj.optJsonArray("params")
                                        ?.mapNotNull { if (it.isJsonNull) null else it.asString } ?: emptyList(),
                                    familyBackground = profileObj.get("family_background")?.asString.orEmpty()
                                )
                            } ?: com.lorvoro.nook_client.chatbot.model.SolutionCaseProfile(),
                            situation = caseObj.optJsonObject("situation")?.let { situationObj ->
                                com.lorvoro.nook_client.chatbot.model.SolutionCaseSituation(
                                    decisionTime = situationObj.get("decision_time")?.asString.orEmpty(),
                                    stage = situationObj.get("stage")?.asString.orEmpty(),
                                    options = situationObj.optJsonArray("options")
                                        ?.mapNotNull { if (it.isJsonNull) null else it.asString } ?: emptyList(),
                                    externalPressure = situationObj.get("external_pressure")?.asString.orEmpty()
                                )
                            } ?: com.lorvoro.nook_client.chatbot.model.SolutionCaseSituation(),
                            logic = caseObj.optJsonObject("logic")?.let { logicObj ->
                                com.lorvoro.nook_client.chatbot.model.SolutionCaseLogic(
                                    finalChoice = logicObj.get("final_choice")?.asString.orEmpty(),
                                    coreConsideration = logicObj.get("core_consideration")?.asString.orEmpty(),
                                    review = logicObj.get("review")?.asString.orEmpty()
                                )
                            } ?: com.lorvoro.nook_client.chatbot.model.SolutionCaseLogic()
                        )
                    } catch (e: Exception) {
                        com.lorvoro.nook_client.baselib.utils.LogUtil.w(TAG, "Failed to parse SolutionExperienceCase: ${e.message}")
                        null
                    }
                } ?: emptyList()
                
                // recommendScore is clamped to 0..100: 130 becomes 100, -5 becomes 0, and a
                // missing score gives 0. Blank section titles fall back to fixed Chinese defaults,
                // and null or blank reasons are dropped.
                SolutionOption(
                    title = title,
                    subtitle = optionObj.get("subtitle")?.asString.orEmpty(),
                    recommendScore = (optionObj.get("recommendScore")?.asInt ?: 0).coerceIn(0, 100),
                    isRecommended = optionObj.get("isRecommended")?.asBoolean ?: false,
                    
                    reasonSectionTitle = optionObj.get("reasonSectionTitle")?.asString.orEmpty().ifBlank { "为什么这样建议" },
                    reasons = optionObj.optJsonArray("reasons")
                        ?.mapNotNull { reasonElement ->
                            val reason = reasonElement.takeIf { !it.isJsonNull }?.asString
                            reason?.takeIf { it.isNotBlank() }
                        } ?: emptyList(),
                    
                    maxRisk = optionObj.get("maxRisk")?.asString.orEmpty(),
                    considerationTitle = optionObj.get("considerationTitle")?.asString.orEmpty().ifBlank { "考虑因素" },
                    consideration = optionObj.get("consideration")?.asString.orEmpty(),
                    
                    cases = cases
                )
            } catch (e: Exception) {
                com.lorvoro.nook_client.baselib.utils.LogUtil.w(TAG, "Failed to parse SolutionOption: ${e.message}")
                null
            }
        } ?: emptyList()

        // 如果没有有效的选项，返回 null
        if (options.isEmpty()) {
            com.lorvoro.nook_client.baselib.utils.LogUtil.w(TAG, "parseSolutionRecommendCardData: options empty after parse, skip")
            return null
        }
        
        // 解析 action items
        val actionItems = data.optJsonArray("actionItems")?.mapNotNull { elem ->
            val text = elem.takeIf { !it.isJsonNull }?.asString
            // Null and blank action items are dropped; the action title and guide text get fixed
            // defaults when blank.
            text?.takeIf { it.isNotBlank() }
        } ?: emptyList()
        
        return com.lorvoro.nook_client.chatbot.model.SolutionRecommendCardData(
            options = options,
            actionTitle = data.get("actionTitle")?.asString?.takeIf { it.isNotBlank() } ?: "下一步行动建议",
            actionGuideText = data.get("actionGuideText")?.asString?.takeIf { it.isNotBlank() } ?: "基于以上分析，你可以：",
            actionItems = actionItems
        )
    }
    
    /** 处理选择建议卡片返回 */
    private fun handleSolutionRecommendCard(data: JsonObject?) {
        // The card is appended as its own message and the dialog is tracked as complete; a card
        // that does not parse adds nothing and tracks nothing.
        val cardData = parseSolutionRecommendCardData(data) ?: return
        val cardMsg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantSolutionRecommendCard,
            status = MessageStatus.Sent,
            solutionRecommendCard = cardData
        )
        appendCardMessage(cardMsg)
        ChatTrackingHelper.trackDialogComplete()
    }

    /** multi_choice_card 收到后调用：落地 sheet 状态 / 缓存等待挂载。 */
    private fun handleMultiChoiceCard(data: JsonObject?) {
        if (data == null) {
            LogUtil.w("ChatViewModel", "handleMultiChoiceCard: data is null!")
            return
        }
        LogUtil.d("ChatViewModel", "handleMultiChoiceCard: raw data=$data")

        // Each question needs at least one non-blank string option. A missing title takes a
        // default and a missing isMultiSelect is false. A question that fails to parse is skipped
        // on its own.
        val questions = data.getAsJsonArray("questions")?.mapNotNull { element ->
            try {
                val obj = element.asJsonObject
                val title = obj.get("title")?.asString?.takeIf { it.isNotBlank() } ?: "请选择你的状态"
                val isMultiSelect = obj.get("isMultiSelect")?.asBoolean ?: false
                val options = obj.getAsJsonArray("options")
                    ?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive && e.asJsonPrimitive.isString }?.asString?.takeIf { s -> s.isNotBlank() } }
                    ?: emptyList()
                if (options.isEmpty()) return@mapNotNull null
                QuestionnaireItem(title = title, isMultiSelect = isMultiSelect, options = options)
            } catch (e: Exception) {
                LogUtil.w("ChatViewModel", "Failed to parse QuestionnaireItem: ${e.message}")
                null
            }
        } ?: emptyList()

        if (questions.isEmpty()) {
            LogUtil.w("ChatViewModel", "handleMultiChoiceCard: questions empty after parse, skip")
            return
        }

        // 同一时刻最多 1 个 sheet，已有显示中的则丢弃新卡片
        if (_multiChoiceQuestions.value != null) {
            LogUtil.w("ChatViewModel", "handleMultiChoiceCard: another sheet still showing, drop new card")
            return
        }

        // The questions attach to the latest live assistant text if there is one, else wait in
        // pendingMultiChoiceCard. The sheet opens in both cases.
        val attached = attachMultiChoiceToLatestAssistantText(questions)
        if (!attached) {
            pendingMultiChoiceCard = questions
            LogUtil.d("ChatViewModel", "handleMultiChoiceCard: no assistantText yet, stash as pending")
        }
        _multiChoiceQuestions.value = questions
    }

    /**
     * 把 questions 挂到最近一条非历史的 AssistantText / AssistantTyping 消息上，
     * 并标记为可见。返回是否挂载成功。
     */
    private fun attachMultiChoiceToLatestAssistantText(questions: List<QuestionnaireItem>): Boolean {
        // Searched from the end. History messages are skipped, so questions never attach to a
        // restored old bubble.
        var attached = false
        _conversationState.update { state ->
            val updated = state.messages.toMutableList()
            val targetIndex = updated.indices.reversed().firstOrNull { i ->
                val msg = updated[i]
                msg.role == MessageRole.Assistant && !msg.isHistory &&
                    (msg.type == MessageType.AssistantText || msg.type == MessageType.AssistantTyping)
            } ?: -1
            if (targetIndex >= 0) {
                updated[targetIndex] = updated[targetIndex].copy(
                    multiChoiceCard = questions,
                    questionsVisible = true
                )
                attached = true
            }
            state.copy(messages = updated)
        }
        return attached
    }

    /** 兜底：assistantText 到达后若仍有未挂载的 pending，再挂一次。 */
    fun attachPendingMultiChoiceToTextIfAny() {
        val pending = pendingMultiChoiceCard ?: return
        if (attachMultiChoiceToLatestAssistantText(pending)) {
            pendingMultiChoiceCard = null
            LogUtil.d("ChatViewModel", "attachPendingMultiChoiceToTextIfAny: pending attached")
        }
    }

    fun onMultiChoiceDismissed() {
        _multiChoiceQuestions.value = null
    }

    /**
     * 请求打开问卷 sheet：仅当问卷非空且没有 sheet 在显示时才打开。
     */
    fun onMultiChoiceShowRequested(questions: List<QuestionnaireItem>) {
        if (questions.isEmpty()) return
        if (_multiChoiceQuestions.value != null) return
        _multiChoiceQuestions.value = questions
    }

    /**
     * 问卷提交 → 关闭 sheet，拼接用户消息并发送。
     */
    fun onMultiChoiceCompleted(answers: List<QuestionnaireAnswer>) {
        // The sheet closes even when the answers turn into blank text and nothing is sent.
        _multiChoiceQuestions.value = null
        val userMsg = answers.toMessageText()
        if (userMsg.isBlank()) return
        // 走原有发送流程：先把文本塞到输入框，再触发 send
        _conversationState.update { it.copy(composerText = userMsg) }
        // Setting composerText directly leaves composerState as it was; onSendMessage only reads
        // the text.
        onSendMessage()
    }

    /**
     * 用户点击行内锚点：上报锚点点击埋点，再把锚点文本作为用户消息发送。
     */
    fun onSolutionActionTap(text: String) {
        if (text.isBlank()) return
        ChatTrackingHelper.trackActionAnchorClick(text)
        _conversationState.update { it.copy(composerText = text) }
        onSendMessage()
    }

    // ── Strategy Plan（试水卡片） ────────────────────────────────────────────────

    private fun handleStrategyPlanCard(data: JsonObject?) {
        if (data == null) {
            LogUtil.w("ChatViewModel", "handleStrategyPlanCard: data is null!")
            return
        }
        LogUtil.d("ChatViewModel", "handleStrategyPlanCard: raw data=$data")

        // A decision without a non-blank plan is dropped. A missing id becomes 0, which
        // favoriteStrategyPlanItem refuses to favorite.
        val decisions = data.getAsJsonArray("decisions")?.mapNotNull { element ->
            try {
                val obj = element.asJsonObject
                val plan = obj.get("plan")?.asString?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val content = obj.get("content")?.asString ?: ""
                val id = obj.get("id")?.asInt ?: 0
                val isFavorite = obj.get("isFavorite")?.asBoolean ?: false
                StrategyPlanItem(id = id, title = plan, content = content, isBookmarked = isFavorite)
            } catch (e: Exception) {
                LogUtil.w("ChatViewModel", "Failed to parse StrategyPlanItem: ${e.message}")
                null
            }
        } ?: emptyList()

        val question = data.get("question")?.asString ?: ""

        val cardData = StrategyPlanCardData(
            title = question,
            items = decisions
        )

        appendCardMessage(
            ChatMessage(
                role = MessageRole.Assistant,
                type = MessageType.AssistantStrategyPlanCard,
                status = MessageStatus.Sent,
                strategyPlanCard = cardData
            )
        )
    }

    // ── Decision Card（行动卡片） ────────────────────────────────────────────

    /**
     * 从 data.items 解析选项列表，在末尾追加「其他（自行填写）」选项，
     * 然后将卡片挂到最近一条可见的 AssistantText 消息上。
     */
    private fun handleDecisionCard(data: JsonObject?, isMultiple: Boolean = false) {
        if (data == null) {
            LogUtil.w("ChatViewModel", "handleDecisionCard: data is null!")
            return
        }
        LogUtil.d("ChatViewModel", "handleDecisionCard: raw data=$data")

        // Missing labels and contents become empty strings; only an element that is not an object
        // is dropped.
        val rawItems = data.getAsJsonArray("items")?.mapNotNull { element ->
            try {
                val obj = element.asJsonObject
                DecisionOption(
                    label   = obj.get("label")?.asString ?: "",
                    content = obj.get("content")?.asString  ?: ""
                )
            } catch (e: Exception) {
                LogUtil.w("ChatViewModel", "Failed to parse DecisionOption: ${e.message}")
                null
            }
        } ?: emptyList()

        // 末尾始终追加「其他」选项
        val options = rawItems + DecisionOption(
            label   = "其他（自行填写）",
            content = ""
        )

        // With no items the card still has one option, the free-text entry. History parsing of
        // type 10 instead leaves out the card when there are no items.
        val cardData   = DecisionCardData(options = options, multiSelect = isMultiple)

        // 将 decisionCard 挂载到最近一条可见的 AssistantText 消息上
        _conversationState.update { state ->
            val targetIndex = state.messages.indexOfLast { msg ->
                msg.type == MessageType.AssistantText && msg.visibility
            }
            // If no visible AssistantText exists, the card is dropped, but the shown time below is
            // still recorded.
            if (targetIndex < 0) return@update state
            val updated = state.messages.mapIndexed { index, msg ->
                if (index == targetIndex) {
                    msg.copy(decisionCard = cardData)
                } else {
                    msg
                }
            }
            state.copy(messages = updated)
        }

        // 记录卡片展示时间，供无反馈埋点使用
        decisionCardShownAtMillis = System.currentTimeMillis()
    }

    /** 行动卡片被接受：用预设内容直接发消息，清除卡片。*/
    fun onDecisionCardSend(message: ChatMessage, optionIndex: Int) {
        // Tracks the adoption, then sends the option's content, or its label when the content is
        // blank. The card is removed from this message and from history before sending, and the
        // shown time is reset so no no-feedback event follows.
        val card   = message.decisionCard ?: return
        val option = card.options.getOrNull(optionIndex) ?: return
        ChatTrackingHelper.trackAdoptPlan(message, option)
        val text   = option.content.ifBlank { option.label }
        clearDecisionCardFromMessage(message.id)
        decisionCardShownAtMillis = null
        // 直接走标准发送流程
        onComposerTextChanged(text)
        onSendMessage()
    }

    /** 行动卡片多选模式：收起卡片，将多个选中内容合并后发送。*/
    fun onDecisionCardMultiSend(message: ChatMessage, selectedIndices: List<Int>) {
        val card = message.decisionCard ?: return
        // Indices are sorted and out-of-range ones skipped, so texts follow option order, not tap
        // order.
        val texts = selectedIndices.sorted()
            .mapNotNull { idx -> card.options.getOrNull(idx) }
            .map { it.content.ifBlank { it.label } }
        if (texts.isEmpty()) return

        // For example, options 0 (content "Go") and 1 (blank content, label "Wait") picked as [1,
        // 0] give "Go+Wait".
        val merged = texts.joinToString("+")

        clearDecisionCardFromMessage(message.id)
        decisionCardShownAtMillis = null

        onComposerTextChanged(merged)
        onSendMessage()
    }

    // ── 输入框聚焦 ─────────────────────────────────────────────────────────────

    /** 请求聚焦输入框并弹出键盘。*/
    fun requestComposerFocusAndKeyboard() {
        _requestComposerFocus.value = System.currentTimeMillis()
    }

    // ── Decision Card 外部操作 ───────────────────────────────────────────────

    /**
     * 行动卡片请求输入：聚焦输入框并弹出键盘。
     */
    fun onDecisionCardRequestKeyboard(message: ChatMessage) {
        requestComposerFocusAndKeyboard()
    }

    /**
     * 行动卡片关闭：上报无反馈埋点（含展示时长），并收起卡片。
     */
    fun onDecisionCardDismiss(message: ChatMessage) {
        // 计算展示时长
        val shownAt = decisionCardShownAtMillis
        // Elapsed milliseconds divided by 1000.0: 2,500 ms gives 2.5, and a clock that went
        // backwards gives 0. With no shown time, for example after the card was sent or cleared,
        // nothing is tracked.
        val durationSeconds = shownAt?.let { (System.currentTimeMillis() - it).coerceAtLeast(0L) / 1000.0 }
        if (durationSeconds != null) {
            ChatTrackingHelper.trackNoFeedback(message, durationSeconds)
        }
        clearDecisionCardFromMessage(message.id)
        decisionCardShownAtMillis = null
    }

    /**
     * 从当前会话及历史会话中移除指定消息上的 decisionCard。
     */
    private fun clearDecisionCardFromMessage(messageId: String) {
        // Only the named message loses its card, both in the live conversation and in every
        // history session. History is saved only if a copy was found there.
        _conversationState.update { state ->
            val updated = state.messages.map { msg ->
                if (msg.id == messageId && msg.decisionCard != null) {
                    msg.copy(decisionCard = null)
                } else msg
            }
            state.copy(messages = updated)
        }
        // 同步更新历史会话中的副本，避免恢复后 card 重现
        var found = false
        _historySessions.update { sessions ->
            sessions.map { session ->
                val hasTarget = session.messages.any { it.id == messageId && it.decisionCard != null }
                if (!hasTarget) return@map session
                found = true
                val updatedMsgs = session.messages.map { msg ->
                    if (msg.id == messageId && msg.decisionCard != null) {
                        msg.copy(decisionCard = null)
                    } else msg
                }
                session.copy(messages = updatedMsgs)
            }
        }
        if (found) {
            ChatHistoryRepository.saveSessions(app, _historySessions.value)
        }
    }

    /**
     * Removes every decision card, live and in history, and resets the shown time. It is called
     * whenever a new turn or card makes old choices stale; history is saved only if something
     * changed.
     */
    private fun clearDecisionCard() {
        _conversationState.update { state ->
            state.copy(
                messages = state.messages.map { msg ->
                    if (msg.decisionCard != null) {
                        msg.copy(decisionCard = null)
                    } else {
                        msg
                    }
                }
            )
        }
        // 同步清理 historySessions 中的决策卡，有变化时持久化
        var historyChanged = false
        _historySessions.update { sessions ->
            sessions.map { session ->
                val changed = session.messages.any { it.decisionCard != null }
                if (changed) {
                    historyChanged = true
                    session.copy(messages = session.messages.map {
                        if (it.decisionCard != null) it.copy(decisionCard = null) else it
                    })
                } else {
                    session
                }
            }
        }
        if (historyChanged) {
            ChatHistoryRepository.saveSessions(app, _historySessions.value)
        }
        // 重置计时器
        decisionCardShownAtMillis = null
    }

    /** 仅禁用按钮（标记为已确认），保留卡片展示 */
    private fun clearInfoConfirmButtons() {
        // Unconfirmed cards are switched to confirmed, not removed, so their content stays visible
        // with the buttons disabled. History copies follow, and are saved only if one changed.
        _conversationState.update { state ->
            state.copy(
                messages = state.messages.map { msg ->
                    if (msg.infoConfirmCard?.isConfirmed == false) {
                        msg.copy(
                            infoConfirmCard = msg.infoConfirmCard.copy(isConfirmed = true)
                        )
                    } else {
                        msg
                    }
                }
            )
        }
        // 同步清理 historySessions 中未确认的 infoConfirmCard，有变化时持久化
        var historyChanged = false
        _historySessions.update { sessions ->
            sessions.map { session ->
                val changed = session.messages.any { it.infoConfirmCard?.isConfirmed == false }
                if (changed) {
                    historyChanged = true
                    session.copy(messages = session.messages.map {
                        if (it.infoConfirmCard?.isConfirmed == false) {
                            it.copy(infoConfirmCard = it.infoConfirmCard.copy(isConfirmed = true))
                        } else it
                    })
                } else session
            }
        }
        if (historyChanged) {
            ChatHistoryRepository.saveSessions(app, _historySessions.value)
        }
    }

    /**
     * 去掉最后一条可见助手消息上的决策卡，并将其未确认的 infoConfirmCard 标记为已确认。
     */
    private fun stripCardsBeforeUserMessage(messages: List<ChatMessage>): List<ChatMessage> {
        // Works only on the last visible assistant message; cards further back are left to
        // stripAnsweredCards and stripNonLatestCards. Returns the same list instance when nothing
        // changes.
        if (messages.isEmpty()) return messages
        val lastAssistantVisibleIdx = messages.indexOfLast {
            it.visibility && it.role == MessageRole.Assistant
        }
        if (lastAssistantVisibleIdx < 0) return messages
        val lastAssistantVisible = messages[lastAssistantVisibleIdx]
        val hasDecisionCard = lastAssistantVisible.decisionCard != null
        val hasPendingInfoConfirmCard = lastAssistantVisible.infoConfirmCard?.isConfirmed == false

        if (!hasDecisionCard && !hasPendingInfoConfirmCard) return messages

        // 清除 decisionCard 和 pending infoConfirmCard，文字消息保留。
        var result = messages.toMutableList()
        var target = result[lastAssistantVisibleIdx]

        if (hasDecisionCard) {
            target = target.copy(decisionCard = null)
        }
        if (hasPendingInfoConfirmCard) {
            target = target.copy(
                infoConfirmCard = target.infoConfirmCard!!.copy(isConfirmed = true)
            )
        }
        result[lastAssistantVisibleIdx] = target
        return result
    }

    /**
     * 检查最后一条用户消息之前的所有消息，
     * 清除已回答的卡片（decisionCard / pending infoConfirmCard）。
     * 对于已确认的卡片，保留卡片展示。
     */
    private fun stripAnsweredCards(messages: List<ChatMessage>): List<ChatMessage> {
        // Used after a resume merge. Only messages before the last user message are touched; that
        // message and everything after it keep their cards. Example: [A(decision), U, A(decision)]
        // loses only the first card. Returns the input list when nothing changed.
        if (messages.isEmpty()) return messages
        val lastUserIdx = messages.indexOfLast { it.role == MessageRole.User }
        if (lastUserIdx < 0) return messages
        var changed = false
        val result = messages.mapIndexed { idx, msg ->
            if (idx >= lastUserIdx) return@mapIndexed msg
            var m = msg
            if (m.decisionCard != null) {
                m = m.copy(decisionCard = null)
                changed = true
            }
            if (m.infoConfirmCard?.isConfirmed == false) {
                m = m.copy(
                    infoConfirmCard = m.infoConfirmCard?.copy(isConfirmed = true)
                )
                changed = true
            }
            m
        }
        return if (changed) result else messages
    }

    /**
     * 插入决策回执卡片消息。
     */
    private fun handleDecisionReceipt(data: JsonObject?, metadata: JsonObject) {
        // 优先使用 data 中的 text，依次 fallback 到 data.content、metadata.text
        val text = data?.get("text")?.asString
            ?: data?.get("content")?.asString
            ?: metadata.get("text")?.asString
            ?: ""
        LogUtil.d("ChatViewModel", "handleDecisionReceipt: text=${text.take(100)}")

        // The receipt is its own message and goes through appendCardMessage, so older decision
        // cards and open info-confirm buttons are cleared when it arrives.
        val msg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantDecisionReceiptCard,
            text = text,
            status = MessageStatus.Sent
        )
        appendCardMessage(msg)
    }

    /**
     * 解析信息确认数据 → 独立的确认卡片消息。
     */
    private fun handleInfoConfirmCard(data: JsonObject?) {
        // Items are parsed one at a time: an element that is not an object is skipped, and missing
        // fields become empty strings. The card is appended as a new message.
        if (data == null) {
            LogUtil.w("ChatViewModel", "handleInfoConfirmCard: data is null!")
            return
        }
        LogUtil.d("ChatViewModel", "handleInfoConfirmCard: raw data=$data")

        // 标题取 goal，缺省时使用默认标题
        val title = data.get("goal")?.asString
            ?: str(R.string.chat_info_confirm_default_title)
        val items = mutableListOf<InfoConfirmItem>()
        data.getAsJsonArray("items")?.let { itemsArray ->
            for (el in itemsArray) {
                try {
                    val o = el.asJsonObject
                    val label = o.get("label")?.asString ?: ""
                    val value = o.get("value")?.asString ?: ""
                    items.add(InfoConfirmItem(label = label, value = value))
                } catch (e: Exception) {
                    LogUtil.w("ChatViewModel", "Failed to parse InfoConfirmItem: ${e.message}")
                }
            }
        }

        val msg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantInfoConfirmCard,
            status = MessageStatus.Sent,
            infoConfirmCard = InfoConfirmCardData(title = title, items = items)
        )
        appendCardMessage(msg)
    }

    /**
     * 收到建议卡片列表：
     * - 如果已经存在一张 AssistantSuggestionCard：刷新最后一张的 suggestionCardListData；
     * - 如果尚不存在：创建一张新的 AssistantSuggestionCard 追加到消息末尾。
     */
    private fun refreshSuggestionListCard(data: JsonObject?) {
        // Unlike appendCardMessage, this neither clears other cards nor uses the server card id.
        if (data == null) return
        val itemList = data.getAsJsonArray("card_item_list") ?: return
        val items = mutableListOf<SuggestionCardItem>()
        for (el in itemList) {
            val o = el.asJsonObject
            val content = o.get("content")?.asString ?: continue
            val jumpUrl = o.get("jump_url")?.asString
            items.add(SuggestionCardItem(content = content, jumpUrl = jumpUrl))
        }
        if (items.isEmpty()) return

        _conversationState.update { state ->
            val messages = state.messages
            // The last suggestion card anywhere in the conversation receives the new items; its id
            // and position stay the same. With none, a new card goes at the end.
            val existingIndex = messages.indexOfLast { it.type == MessageType.AssistantSuggestionCard }
            val newMessages = if (existingIndex >= 0) {
                val updated = messages.toMutableList()
                val old = updated[existingIndex]
                updated[existingIndex] = old.copy(
                    suggestionCardList = SuggestionCardListData(items = items)
                )
                updated
            } else {
                val newCard = ChatMessage(
                    role = MessageRole.Assistant,
                    type = MessageType.AssistantSuggestionCard,
                    status = MessageStatus.Sent,
                    suggestionCardList = SuggestionCardListData(items = items)
                )
                messages + newCard
            }
            state.copy(messages = newMessages)
        }
    }

    /**
     * 收到任务推荐列表：
     * - 如果已存在 AssistantTaskRecommendCard：刷新数据；
     * - 否则：创建新的 AssistantTaskRecommendCard 消息追加到队列末尾。
     */
    private fun refreshTaskRecommendCard(data: JsonObject?) {
        if (data == null) return
        val itemList = data.getAsJsonArray("card_item_list") ?: return
        val items = mutableListOf<TaskRecommendItem>()
        for (el in itemList) {
            val o = el.asJsonObject
            val content = o.get("content")?.asString ?: continue
            val award = o.get("award")?.asString ?: ""
            val btnText = o.get("btn_text")?.asString ?: ""
            val jumpUrl = o.get("jump_url")?.asString
            items.add(TaskRecommendItem(content = content, award = award, btnText = btnText, jumpUrl = jumpUrl))
        }
        if (items.isEmpty()) return

        _conversationState.update { state ->
            val messages = state.messages
            // Same refresh rule for task-recommend cards: the last one is updated in place,
            // otherwise a new card is appended.
            val existingIndex = messages.indexOfLast { it.type == MessageType.AssistantTaskRecommendCard }
            if (existingIndex >= 0) {
                val updated = messages.toMutableList()
                val old = updated[existingIndex]
                updated[existingIndex] = old.copy(
                    taskRecommendCard = TaskRecommendCardData(items = items)
                )
                state.copy(messages = updated)
            } else {
                val newCard = ChatMessage(
                    role = MessageRole.Assistant,
                    type = MessageType.AssistantTaskRecommendCard,
                    status = MessageStatus.Sent,
                    taskRecommendCard = TaskRecommendCardData(items = items)
                )
                state.copy(messages = messages + newCard)
            }
        }
    }

    /**
     * Stops the typewriter, which drops buffered stream text, and takes the reserved server card
     * id. The card goes where its placeholder was; a timeline card without a placeholder goes
     * right after the last thinking card, and anything else at the end. Afterwards the generating
     * bubble is removed if empty or turned into text, and generation ends.
     */
    private fun insertOrReplaceCardMessage(msg: ChatMessage, placeholderType: MessageType) {
        stopTypewriter()
        val finalMsg = msg
        // One-shot: clearing the id here means a second card from the same message cannot reuse
        // it.
        val reservedId = currentCardMessageId
        currentCardMessageId = null

        _conversationState.update { current ->
            // 查找需要替换的 placeholder
            val placeholderIdx = current.messages.indexOfLast {
                it.type == placeholderType && it.status == MessageStatus.Sending
            }

            // 冲突检测：serverCardId 是否已被其他消息占用
            val serverCardIdConflict = !reservedId.isNullOrEmpty() && current.messages.withIndex().any { (index, message) ->
                index != placeholderIdx && message.id == reservedId
            }
            // The placeholder's own index is excluded from the id conflict check, because it is
            // about to be overwritten; any other message holding the id makes the card keep its
            // local id.
            val cardMsg = if (!reservedId.isNullOrEmpty() && !serverCardIdConflict) {
                // 优先使用服务端下发的卡片 ID（reservedId）
                finalMsg.copy(id = reservedId)
            } else {
                if (serverCardIdConflict) {
                    LogUtil.w(TAG, "insertOrReplaceCardMessage: serverCardId=$reservedId already used, keep local id=${finalMsg.id}")
                }
                finalMsg
            }

            val newMessages = if (placeholderIdx >= 0) {
                // 就地替换 placeholder → 正式卡片，保持原位
                val mutable = current.messages.toMutableList()
                mutable[placeholderIdx] = cardMsg
                mutable
            } else {
                // 没有找到 placeholder → fallback
                val fallbackIdx = if (placeholderType == MessageType.AssistantTimelineCard) {
                    // Timeline 卡片插到最后一个 thinking 卡片之后
                    val thinkingIdx = current.messages.indexOfLast { it.type == MessageType.AssistantThinkingCard }
                    if (thinkingIdx >= 0) thinkingIdx + 1 else -1
                } else -1
                if (fallbackIdx >= 0) {
                    val mutable = current.messages.toMutableList()
                    mutable.add(fallbackIdx, cardMsg)
                    mutable
                } else {
                    current.messages + cardMsg
                }
            }

            // 清理：移除空的生成中消息，并把打字占位转为普通文本
            var cleaned = if (current.generatingMessageId != null) {
                // A generating bubble with no text is removed. One with text stays and, if still
                // typing, becomes a Sent AssistantText.
                newMessages.filter { !(it.id == current.generatingMessageId && it.text.isEmpty()) }
                    .map { if (it.id == current.generatingMessageId && it.type == MessageType.AssistantTyping) it.copy(type = MessageType.AssistantText, status = MessageStatus.Sent) else it }
            } else {
                newMessages
            }

            // Whatever was streaming, generation is treated as over once a card lands.
            current.copy(
                messages = cleaned,
                generatingMessageId = null,
                composerState = ComposerState.Idle
            )
        }
    }

    /**
     * Adds a card as a new message at the end. Older decision cards and open info-confirm buttons
     * are cleared first, so only the newest card is interactive. The server card id is used unless
     * any message already holds it.
     */
    private fun appendCardMessage(msg: ChatMessage) {
        val finalMsg = msg
        val reservedId = currentCardMessageId
        currentCardMessageId = null
        LogUtil.i(TAG, "appendCardMessage: originalId=${msg.id}, currentCardMessageId=$reservedId, type=${msg.type}")
        clearDecisionCard()
        clearInfoConfirmButtons()

        _conversationState.update { current ->
            val serverCardIdConflict = !reservedId.isNullOrEmpty() && current.messages.any { it.id == reservedId }
            val effective = if (!reservedId.isNullOrEmpty() && !serverCardIdConflict) {
                finalMsg.copy(id = reservedId)
            } else {
                if (serverCardIdConflict) LogUtil.w(TAG, "appendCardMessage: serverCardId=$reservedId already used, keep local id=${finalMsg.id}")
                finalMsg
            }
            current.copy(
                messages = current.messages + effective
            )
        }
    }

    private fun appendRoundTagIfNeeded() {
        _conversationState.update { current ->
            current.copy(
                messages = ensureRoundTagAfterTimeline(current.messages)
            )
        }
    }

    /**
     * Allows at most one review card per live conversation; later ones are ignored even if their
     * content differs. A Sending review card, if present, is replaced in place.
     */
    fun insertReviewCardMessage(data: ReviewCardData) {
        val exists = _conversationState.value.messages.any {
            it.type == MessageType.AssistantReviewCard
        }
        if (exists) return

        val msg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantReviewCard,
            status = MessageStatus.Sent,
            reviewCard = data
        )
        insertOrReplaceCardMessage(msg, MessageType.AssistantReviewCard)
    }

    /**
     * 切换思考卡片展开/收起状态。
     */
    fun onToggleThinkingCardExpand(messageId: String) {
        _expandedThinkingCards.update { current ->
            if (messageId in current) current - messageId
            else current + messageId
        }
    }

    /**
     * 重置思考卡片展开状态。
     */
    fun resetThinkingCardExpandState() {
        _expandedThinkingCards.value = emptySet()
    }

    /**
     * 用户点击 Timeline 卡片上的「重新规划任务」按钮。
     * 在当前对话中向 AI 发起重新规划请求。
     *
     * @param timelineMessageId 被点击的 Timeline 消息的卡片 ID
     */
    fun onTimelineReplan(timelineMessageId: String) {
        // Starts a replan for the tapped timeline. If a planId is known, it refreshes that plan's
        // replan status. It marks thinking and timeline cards Expanded and removes round tags,
        // sends the replan text with the timeline id and planId as metadata, and adds a typing
        // bubble.
        Log.d(TAG, "onTimelineReplan: timelineMessageId=$timelineMessageId")

        // 在当前消息或历史会话中找到被点击的 Timeline 消息
        val allMessages = _conversationState.value.messages + _historySessions.value.flatMap { it.messages }
        // History sessions are searched too, so a card in an old session can be replanned. The
        // card updates below touch only the live conversation.
        val targetTimeline = allMessages.find { it.id == timelineMessageId }

        // 获取 planId 传给 AI，用于确定重新规划目标
        val planId = targetTimeline?.timelineCard?.phaseId
        if (!planId.isNullOrBlank()) {
            // Runs alongside the send and does not hold it back.
            viewModelScope.launch {
                refreshReplanStatus(planId)
            }
        }

        // 展开已有的 thinking/timeline 卡片，并移除轮次标签卡片
        _conversationState.update { current ->
            current.copy(
                messages = current.messages.mapNotNull { msg ->
                    when (msg.type) {
                        MessageType.AssistantTimelineCard -> msg.copy(
                            timelineCard = msg.timelineCard?.copy(systemCallCmd = "Expanded")
                        )
                        MessageType.AssistantThinkingCard -> msg.copy(
                            thinkingCard = msg.thinkingCard?.copy(systemCallCmd = "Expanded")
                        )
                        // Removing round tags hides the accept and replan buttons of every plan
                        // while the new plan is being made.
                        MessageType.AssistantRoundTagCard -> null
                        else -> msg
                    }
                }
            )
        }

        // 重置流状态
        isGenerationStopped = false
        isStreamFinalized = false
        finalizedAssistantId = null

        // 向 AI 发送重新规划消息
        val userMsgId = nextMessageId()
        currentUserMessageId = userMsgId
        val replanText = str(R.string.noki_task_planning_replan)
        val replanMsg = ChatMessage(
            id = userMsgId,
            role = MessageRole.User,
            type = MessageType.UserText,
            text = replanText
        )
        // The user message is appended without stripping cards, unlike onSendMessage.
        _conversationState.update { it.copy(messages = it.messages + replanMsg) }

        val contentParts = listOf(ContentPart(type = "text", text = replanText))

        // 构建 metadata：messageId 指向被点击的 Timeline 消息，planId 用于 Agent 定位目标方案
        val timelineMetadata = JsonObject().apply {
            addProperty("messageId", timelineMessageId)
            if (!planId.isNullOrBlank()) {
                addProperty("planId", planId)
            }
        }

        // A blank mode counts as none.
        val guideMode = _selectedGuideActionId.value?.let { actionId ->
            _guideActions.value.find { it.id == actionId }?.mode?.takeIf { it.isNotBlank() }
        }
        val capturedMsgId = userMsgId
        val capturedPlanId = planId
        // Runs now or after ContextIdReceived, and reads the user id when it runs.
        val sendAction: () -> Unit = {
            val uid = currentContextId?.split("-")?.getOrNull(1) ?: ""
            LogUtil.i(TAG, "│  onTimelineReplan: wsClient.sendMessage(msgId=$capturedMsgId, userId=$uid, mode=$guideMode, planId=$capturedPlanId)")
            wsClient.sendMessage(
                messageId = capturedMsgId,
                contentParts = contentParts,
                userId = uid,
                mode = guideMode,
                metadataData = timelineMetadata
            )
        }
        if (currentContextId != null) {
            sendAction()
        } else {
            pendingSendAction = sendAction
            wsClient.requestContextId(UserSessionManager.getUserId(app))
        }

        val assistantPlaceholder = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantTyping,
            text = "",
            status = MessageStatus.Sending
        )
        _conversationState.update {
            it.copy(
                messages = it.messages + assistantPlaceholder,
                generatingMessageId = assistantPlaceholder.id,
                composerState = ComposerState.Generating
            )
        }
        saveCurrentSession()
    }

    /**
     * ReplanTask asks for a new plan for the timeline right before this round tag; AcceptTask adds
     * that plan to the user's plan.
     */
    fun onRoundTagClicked(action: RoundTagAction, label: String, messageId: String) {
        Log.d(TAG, "onRoundTagClicked: action=$action, label=$label, messageId=$messageId")

        when (action) {
            RoundTagAction.ReplanTask -> {
                // Both come from the message right before this round tag, searched first in the
                // live conversation, then in each history session.
                val pid = findPhaseIdForRoundTag(messageId)
                val timelineMsgId = findTimelineMessageIdForRoundTag(messageId)
                if (!pid.isNullOrBlank()) {
                    // replanTask runs apart from the send, and only when a phase id is known.
                    viewModelScope.launch { replanTask(pid) }
                }
                // Thinking cards become Expanded and all round tags are removed; unlike
                // onTimelineReplan, timeline cards keep their state.
                _conversationState.update { state ->
                    val updated = state.messages.mapNotNull { msg ->
                        when (msg.type) {
                            MessageType.AssistantThinkingCard -> msg.copy(
                                thinkingCard = msg.thinkingCard?.copy(
                                    systemCallCmd = "Expanded"
                                )
                            )
                            MessageType.AssistantRoundTagCard -> null
                            else -> msg
                        }
                    }
                    state.copy(messages = updated)
                }

                isGenerationStopped = false
                isStreamFinalized = false
                finalizedAssistantId = null
                val msgId = nextMessageId()
                currentUserMessageId = msgId

                val userMsg = ChatMessage(
                    id = msgId,
                    role = MessageRole.User,
                    type = MessageType.UserText,
                    text = str(R.string.noki_task_planning_replan)
                )

                _conversationState.update { state ->
                    state.copy(messages = state.messages + userMsg)
                }

                val replanContentParts = listOf(ContentPart("text", str(R.string.noki_task_planning_replan)))
                val extra = JsonObject()
                // The metadata carries the timeline message id only if one was found; otherwise an
                // empty object is sent.
                timelineMsgId?.let { extra.addProperty("messageId", it) }

                val selectedGuide = _selectedGuideActionId.value?.let { selectedId ->
                    _guideActions.value.find { it.id == selectedId }
                }
                val replanMode = selectedGuide?.mode?.takeIf { it.isNotBlank() }

                val sendReplan: () -> Unit = {
                    // The user id is the second "-"-separated segment of the context id
                    val userId = currentContextId?.split("-")?.getOrNull(1) ?: ""
                    LogUtil.i(TAG,
                        "│  replanTask: wsClient.sendMessage(msgId=$msgId, userId=$userId, mode=$replanMode)")
                    wsClient.sendMessage(msgId, replanContentParts, userId, replanMode, metadataData = extra)
                }

                // Same deferral as the other send paths: parked until ContextIdReceived when no id
                // exists yet.
                if (currentContextId != null) {
                    sendReplan()
                } else {
                    pendingSendAction = sendReplan
                    wsClient.requestContextId(UserSessionManager.getUserId(app))
                }

                val typingMsg = ChatMessage(
                    role = MessageRole.Assistant,
                    type = MessageType.AssistantTyping,
                    text = "",
                    status = MessageStatus.Sending
                )
                _conversationState.update { state ->
                    state.copy(
                        messages = state.messages + typingMsg,
                        generatingMessageId = typingMsg.id,
                        composerState = ComposerState.Generating
                    )
                }

                saveCurrentSession()
            }
            RoundTagAction.AcceptTask -> {
                LogUtil.d(TAG, "AcceptTask clicked, messageId=$messageId")
                acceptTask(messageId)
            }
        }
    }

    /**
     * Returns the first match: the live conversation wins over history, and sessions are checked
     * in list order.
     */
    private fun findPhaseIdForRoundTag(roundTagMessageId: String): String? {
        val currentMessages = _conversationState.value.messages
        searchPhaseIdInMessages(roundTagMessageId, currentMessages)?.let { return it }
        for (session in _historySessions.value) {
            searchPhaseIdInMessages(roundTagMessageId, session.messages)?.let { return it }
        }
        return null
    }

    private fun findTimelineCardForRoundTag(roundTagMessageId: String): TimelineCardData? {
        val currentMessages = _conversationState.value.messages
        searchTimelineCardInMessages(roundTagMessageId, currentMessages)?.let { return it }
        for (session in _historySessions.value) {
            searchTimelineCardInMessages(roundTagMessageId, session.messages)?.let { return it }
        }
        return null
    }

    private fun findTimelineMessageIdForRoundTag(roundTagMessageId: String): String? {
        val currentMessages = _conversationState.value.messages
        searchTimelineMessageIdInMessages(roundTagMessageId, currentMessages)?.let { return it }
        for (session in _historySessions.value) {
            searchTimelineMessageIdInMessages(roundTagMessageId, session.messages)?.let { return it }
        }
        return null
    }

    /**
     * Needs both the timeline card and a non-blank phaseId; otherwise it only logs.
     */
    private fun acceptTask(roundTagMessageId: String) {
        Log.d(TAG, "acceptTask: roundTagMessageId=$roundTagMessageId")
        val tc = findTimelineCardForRoundTag(roundTagMessageId)
        val pid = tc?.phaseId
        Log.d(TAG, "acceptTask: timelineCard=${tc != null}, pid=$pid")
        if (tc == null || pid.isNullOrBlank()) {
            LogUtil.w(TAG, "acceptTask: phaseId is null")
            return
        }
        acceptTaskByPhaseId(tc, pid)
    }

    /**
     * Same accept flow, started from the timeline card itself rather than from its round tag. The
     * card is looked up in live and history messages.
     */
    fun onTimelineAddToPlan(timelineMessageId: String) {
        Log.d(TAG, "onTimelineAddToPlan: timelineMessageId=$timelineMessageId")

        val currentMessages = _conversationState.value.messages
        val historyMessages = _historySessions.value.flatMap { it.messages }
        val allMessages = currentMessages + historyMessages

        val timelineCard = allMessages.find { it.id == timelineMessageId }?.timelineCard
        val pid = timelineCard?.phaseId

        if (timelineCard == null || pid.isNullOrBlank()) {
            LogUtil.w(TAG, "onTimelineAddToPlan: timelineCard or phaseId missing")
            return
        }

        acceptTaskByPhaseId(timelineCard, pid)
    }

    /**
     * Marks the accepted timeline and its round tag in live and history messages, opens the
     * tasks-added dialog, tracks the confirmation with lastPlanType, runs the server refresh in
     * the background and saves both stores.
     */
    private fun acceptTaskByPhaseId(timelineCard: TimelineCardData, pid: String?) {
        _conversationState.update { state ->
            state.copy(messages = markAcceptByPhaseId(state.messages, pid))
        }

        _historySessions.update { sessions ->
            sessions.map { session ->
                session.copy(messages = markAcceptByPhaseId(session.messages, pid))
            }
        }

        // For example, days with 3 and 2 tasks give 5 tasks over 2 days.
        val totalTasks = timelineCard.days.sumOf { it.tasks.size }
        _taskAddedInfo.value = TaskAddedInfo(
            title = timelineCard.title,
            totalTasks = totalTasks,
            totalDays = timelineCard.days.size
        )

        // An unset source is reported as "manual".
        ChatTrackingHelper.trackTaskPlanConfirm(lastPlanType ?: "manual")

        viewModelScope.launch {
            acceptTaskByPhaseIdRefresh(timelineCard, pid)
        }

        saveCurrentSession()
        ChatHistoryRepository.saveSessions(app, _historySessions.value)
    }

    // Marks the timeline card with the given phase as accepted and resolves the round tag that follows it
    private fun markAcceptByPhaseId(messages: List<ChatMessage>, targetPhaseId: String?): List<ChatMessage> {
        // Only the first timeline with this phase is marked, and its round tag only if the tag
        // comes directly after it. A null phase id matches timeline cards whose phaseId is null.
        val idx = messages.indexOfFirst { it.type == MessageType.AssistantTimelineCard && it.timelineCard?.phaseId == targetPhaseId }
        if (idx < 0) return messages
        return messages.mapIndexed { i, msg ->
            when {
                i == idx && msg.timelineCard != null ->
                    msg.copy(timelineCard = msg.timelineCard.copy(isAccept = true))
                i == idx + 1 && msg.type == MessageType.AssistantRoundTagCard && msg.roundTagCard != null ->
                    msg.copy(roundTagCard = msg.roundTagCard.copy(isAccept = true))
                else -> msg
            }
        }
    }

    // ===== 时间线卡片用户日期选择回调 =====
    /**
     * 用户为时间线序列选择起始日期。
     * 更新当前会话和历史会话中序列卡片消息的 startDate 字段，并保存会话。
     *
     * @param timelineMessageId 序列卡片消息 ID
     * @param newDate           用户选择的新起始日期
     */
    fun onTimelineSeriesStartDateChanged(timelineMessageId: String, newDate: LocalDate) {
        // LocalDate.toString gives the ISO form yyyy-MM-dd. The same message id is changed in the
        // live conversation and in every history session, and both are saved.
        val dateStr = newDate.toString()
        _conversationState.update { state ->
            state.copy(messages = state.messages.map { msg ->
                if (msg.id == timelineMessageId && msg.timelineCard != null) {
                    msg.copy(timelineCard = msg.timelineCard!!.copy(seriesStartDate = dateStr))
                } else msg
            })
        }
        _historySessions.update { sessions ->
            sessions.map { s ->
                s.copy(messages = s.messages.map { msg ->
                    if (msg.id == timelineMessageId && msg.timelineCard != null) {
                        msg.copy(timelineCard = msg.timelineCard!!.copy(seriesStartDate = dateStr))
                    } else msg
                })
            }
        }
        saveCurrentSession()
        ChatHistoryRepository.saveSessions(app, _historySessions.value)
    }

    fun dismissTaskAddedDialog() {
        _taskAddedInfo.value = null
    }

    // ===== 卡片收起/展开状态管理 =====

    private fun markTimelineCardStopped() {
        // Closes cards after a stop. It cancels the watchdog, removes an empty skeleton, turns a
        // partly filled Sending timeline into an empty failed text, and moves every thinking card
        // not yet stopped to End with the command "Stop". onStopGenerating checks for that
        // command.
        cancelSkeletonWatchdog()
        _conversationState.update { state ->
            state.copy(messages = state.messages.mapNotNull { msg ->
                when {
                    // 仍在发送且无任何天数数据的时间线卡片：直接移除
                    msg.type == MessageType.AssistantTimelineCard
                        && msg.status == MessageStatus.Sending
                        && msg.timelineCard != null
                        && msg.timelineCard.days.isEmpty() -> null
                    // 仍在发送的时间线卡片：转为内容为空的失败文本消息
                    msg.type == MessageType.AssistantTimelineCard
                        && msg.status == MessageStatus.Sending
                        && msg.timelineCard != null -> {
                                msg.copy(
                            status = MessageStatus.Failed,
                            text = "",
                            type = MessageType.AssistantText,
                            timelineCard = null
                        )
                    }
                    // 思考中卡片：状态改为结束
                    msg.type == MessageType.AssistantThinkingCard
                        && msg.thinkingCard != null
                        && msg.thinkingCard.systemCallCmd != "Stop" -> {
                        msg.copy(
                            thinkingCard = msg.thinkingCard.copy(
                                status = ThinkingCardStatus.End,
                                systemCallCmd = "Stop"
                            )
                        )
                    }
                    else -> msg
                }
            })
        }
    }

    /**
     * 将消息列表中的卡片消息标记为展开状态
     */
    private fun markOldCardsExpanded() {
        // Marks every thinking, timeline and round tag card in the live conversation as Expanded.
        _conversationState.update { state ->
            state.copy(messages = state.messages.map { msg ->
                when (msg.type) {
                    MessageType.AssistantThinkingCard -> msg.copy(
                        thinkingCard = msg.thinkingCard?.copy(systemCallCmd = "Expanded")
                    )
                    MessageType.AssistantTimelineCard -> msg.copy(
                        timelineCard = msg.timelineCard?.copy(systemCallCmd = "Expanded")
                    )
                    MessageType.AssistantRoundTagCard -> msg.copy(
                        roundTagCard = msg.roundTagCard?.copy(systemCallCmd = "Expanded")
                    )
                    else -> msg
                }
            })
        }
    }

    // ===== 建议卡片条目点击回调 =====
    fun onSuggestionCardItemClicked(item: SuggestionCardItem) {
        // Dwell is measured from when the suggestions first showed; an unknown show time gives 0.
        // For example, 4,250 ms gives 4.25 s.
        val dwellSeconds = (System.currentTimeMillis() - (suggestionShownAtMillis ?: System.currentTimeMillis()))
            .coerceAtLeast(0) / 1000.0
        ChatTrackingHelper.trackAhaSuggestion(
            SuggestionCard(title = item.content.ifBlank { "suggestion" }),
            dwellSeconds
        )
        ChatTrackingHelper.trackSugCommandClick(item.content)
        // Only the exact jumpUrl "jumpUrl:sendMessage" sends the item's text; with any other value
        // the click is tracked and nothing else happens here.
        if (item.jumpUrl == "jumpUrl:sendMessage") {
            onComposerTextChanged(item.content)
            onSendMessage()
        }
    }

    // ===== 任务推荐点击回调 =====
    fun onTaskRecommendItemClicked(item: TaskRecommendItem) {
        // Same rule as suggestion items, but nothing is tracked.
        if (item.jumpUrl == "jumpUrl:sendMessage") {
            onComposerTextChanged(item.content)
            onSendMessage()
        }
    }

    // ===== 刷新卡片列表回调 =====
    fun onRefreshCardList(messageId: String, cardType: Int) {
        LogUtil.d("ChatViewModel", "refreshCardList: messageId=$messageId, cardType=$cardType")
        // Asks the socket for the card again, passing the type as a string together with the
        // message id.
        wsClient.getCardMessage(cardType.toString(), messageId)
    }

    // ===== 自由输入 =====
    fun onComposerTextChanged(text: String) {
        // Generating always stays Generating. Otherwise non-blank text gives Editing, blank text
        // with attachments stays Editing, and blank text with no attachments gives Idle.
        _conversationState.update { it.copy(
            composerText = text,
            composerState = when {
                it.composerState == ComposerState.Generating -> ComposerState.Generating
                text.isNotBlank() -> ComposerState.Editing
                it.composerAttachments.isNotEmpty() -> ComposerState.Editing
                else -> ComposerState.Idle
            },
        ) }
    }

    fun onAddAttachment(attachment: ChatAttachment) {
        // The status is forced to Pending whatever the caller set, so the queue picks the
        // attachment up.
        val att = attachment.copy(uploadStatus = UploadStatus.Pending)
        _conversationState.update {
            it.copy(
                composerAttachments = it.composerAttachments + att,
                composerState = if (it.composerState == ComposerState.Generating) ComposerState.Generating else ComposerState.Editing,
            )
        }
        triggerUploadQueue()
    }

    fun onRemoveAttachment(attachmentId: String) {
        _conversationState.update { state ->
            val next = state.composerAttachments.filterNot { it.id == attachmentId }
            state.copy(
                composerAttachments = next,
                composerState = if (state.composerState == ComposerState.Generating) {
                    ComposerState.Generating
                } else {
                    // With neither text nor attachments left, the composer returns to Idle.
                    if (state.composerText.isBlank() && next.isEmpty()) ComposerState.Idle else ComposerState.Editing
                },
            )
        }
    }

    // Uploads pending composer attachments one after another until none is left.
    private fun triggerUploadQueue() {
        // A running queue picks up newly added Pending items on its next loop, so a second job is
        // not started.
        if (uploadJob?.isActive == true) return

        uploadJob = viewModelScope.launch {
            while (true) {
                // Re-read on each loop, so attachments added, removed or retried during an upload
                // are seen. An attachment removed while uploading stays gone, because the updates
                // below match by id and find nothing.
                val next = _conversationState.value.composerAttachments
                    .firstOrNull { it.uploadStatus == UploadStatus.Pending }
                    ?: break

                updateAttachmentStatus(next.id, UploadStatus.Uploading)

                try {
                    uploadMutex.withLock {
                        val uploadResult = uploadSingleImage(next)
                        // A success response without an image URL counts as a failure.
                        if (uploadResult.url != null) {
                            updateAttachment(next.id) {
                                it.copy(
                                    remoteUrl = uploadResult.url,
                                    uploadStatus = UploadStatus.Success
                                )
                            }
                        } else {
                            updateAttachmentStatus(next.id, UploadStatus.Failed)
                            // Shows the server's message if there is one, otherwise a generic
                            // resource.
                            showShortToast(uploadResult.errorMessage ?: str(R.string.chat_upload_failed_status))
                        }
                    }
                } catch (e: IOException) {
                    // Only IO failures set isNetworkError; HTTP and other failures clear it.
                    LogUtil.e("ChatViewModel", "Upload network error for ${next.id}: ${e.javaClass.simpleName}: ${e.message}", e)
                    updateAttachment(next.id) {
                        it.copy(uploadStatus = UploadStatus.Failed, isNetworkError = true)
                    }
                } catch (e: HttpException) {
                    val code = e.code()
                    val body = e.response()?.errorBody()?.string()
                    LogUtil.e("ChatViewModel", "Upload HTTP error: code=$code, body=$body", e)
                    updateAttachment(next.id) {
                        it.copy(uploadStatus = UploadStatus.Failed, isNetworkError = false)
                    }
                } catch (e: Exception) {
                    LogUtil.e("ChatViewModel", "Upload failed for ${next.id}: ${e.javaClass.simpleName}: ${e.message}", e)
                    updateAttachment(next.id) {
                        it.copy(uploadStatus = UploadStatus.Failed, isNetworkError = false)
                    }
                }
            }
        }
    }

    private suspend fun uploadSingleImage(attachment: ChatAttachment): UploadResult {
        // localPath is parsed as a URI string and read through the content resolver; a null path
        // fails with its own message.
        val localPath = attachment.localPath
            ?: return UploadResult(errorMessage = str(R.string.chat_upload_failed_empty_path))

        val uri = Uri.parse(localPath)
        val contentResolver = app.contentResolver
        val inputStream = contentResolver.openInputStream(uri)
            ?: run {
                LogUtil.e("ChatViewModel", "Cannot open input stream for uri: $uri")
                return UploadResult(errorMessage = str(R.string.chat_upload_failed_cannot_read))
            }

        val rawBytes: ByteArray
        // The whole image is read into memory before its size is checked.
        inputStream.use { rawBytes = it.readBytes() }
        LogUtil.d("ChatViewModel", "Image raw size: ${rawBytes.size} bytes")

        // Images above 5 MiB are re-encoded by compressImage; smaller ones are sent unchanged,
        // whatever their format, but are still labelled image/jpeg.
        val imageBytes = if (rawBytes.size > 5 * 1024 * 1024) {
            compressImage(rawBytes).also {
                LogUtil.d("ChatViewModel", "Image compressed: ${rawBytes.size} -> ${it.size} bytes")
            }
        } else rawBytes

        val requestFile = imageBytes.toRequestBody("image/jpeg".toMediaType())
        // Sent as form field "file" with the file name "images_<millis>.jpg".
        val multipartPart =
            MultipartBody.Part.createFormData(
                "file",
                "images_${System.currentTimeMillis()}.jpg",
                requestFile
            )

        val response = uploadApi.uploadImage(multipartPart)
        LogUtil.d("ChatViewModel", "Upload response: code=${response.code}, message=${response.message}, data=${response.data}")

        return if (response.isSuccess) {
            UploadResult(url = response.data?.imageUrl)
        } else {
            LogUtil.e("ChatViewModel", "Upload server error: code=${response.code}, message=${response.message}")
            UploadResult(errorMessage = response.message ?: str(R.string.chat_upload_failed_status))
        }
    }

    // Lowers the JPEG quality step by step; if the image is still over 5 MB, scales it down.
    private fun compressImage(rawBytes: ByteArray): ByteArray {
        // Bytes that do not decode as a bitmap are returned unchanged, so they are uploaded as
        // read.
        val bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size)
            ?: return rawBytes

        // Qualities tried: 90, 80, and so on down to 20. After the attempt at 20, quality becomes
        // 10 and the loop ends whether or not the result is under the limit.
        var quality = 90
        var result: ByteArray
        do {
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            result = baos.toByteArray()
            quality -= 10
        } while (result.size > 5 * 1024 * 1024 && quality > 10)

        if (result.size > 5 * 1024 * 1024) {
            // The scale is the square root of the size ratio, so the pixel count shrinks by that
            // ratio: a 20 MiB result gives sqrt(5/20) = 0.5, half the width and height, a quarter
            // of the pixels. Each side stays at least 1 pixel, and the scaled image is saved at
            // quality 80 without checking the size again.
            val scale = Math.sqrt(5.0 * 1024 * 1024 / result.size).toFloat()
            val scaledBitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true
            )
            val baos = ByteArrayOutputStream()
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            result = baos.toByteArray()
            // createScaledBitmap can return the original instance; recycling it here would break
            // the recycle of the original below.
            if (scaledBitmap !== bitmap) {
                scaledBitmap.recycle()
            }
        }

        bitmap.recycle()
        return result
    }

    private fun updateAttachmentStatus(attachmentId: String, status: UploadStatus) {
        updateAttachment(attachmentId) { it.copy(uploadStatus = status) }
    }

    /**
     * Only the attachment with this id changes; an unknown id changes nothing.
     */
    private fun updateAttachment(
        attachmentId: String,
        transform: (ChatAttachment) -> ChatAttachment
    ) {
        _conversationState.update { state ->
            state.copy(
                composerAttachments = state.composerAttachments.map { attachment ->
                    if (attachment.id == attachmentId) transform(attachment) else attachment
                }
            )
        }
    }

    fun onRetryUpload(attachmentId: String) {
        updateAttachment(attachmentId) {
            it.copy(uploadStatus = UploadStatus.Pending, isNetworkError = false)
        }
        triggerUploadQueue()
    }

    fun onInfoConfirmAnimationConsumed(messageId: String) {
        _pendingInfoConfirmAnimations.update { it - messageId }
    }

    /**
     * Items are matched by label, so every item with that label gets the new value. Only the live
     * conversation changes and nothing is saved here; the edit is stored with the next
     * saveCurrentSession.
     */
    fun onInfoConfirmItemEdited(message: ChatMessage, item: InfoConfirmItem, newValue: String) {
        _conversationState.update { cs ->
            val updatedMessages = cs.messages.map { msg ->
                if (msg.id == message.id) {
                    msg.copy(
                        infoConfirmCard = msg.infoConfirmCard?.copy(
                            items = msg.infoConfirmCard.items.map {
                                if (it.label == item.label) it.copy(value = newValue) else it
                            },
                        ),
                    )
                } else msg
            }
            cs.copy(messages = updatedMessages)
        }
    }

    /**
     * Confirms an info card. It starts the card's animation, inserts a fixed confirmation user
     * message right after the card, and marks the card confirmed (in history if it is not in the
     * live conversation). It then sends the card's goal and items with the card's message id as
     * feedback, and adds a typing bubble. A missing or already confirmed card does nothing.
     */
    fun onInfoConfirmConfirm(message: ChatMessage) {
        val card = message.infoConfirmCard
        if (card == null || card.isConfirmed) return

        LogUtil.i("ChatViewModel", "onInfoConfirmConfirm: title=${card.title}, items=${card.items.size}")

        // Trigger confirming animation
        _pendingInfoConfirmAnimations.update { it + message.id }

        // Send as a new user message
        val newMsgId = nextMessageId()
        currentUserMessageId = newMsgId
        val confirmMsg =
            ChatMessage(
                id = newMsgId,
                role = MessageRole.User,
                type = MessageType.UserText,
                text = str(R.string.chat_info_confirm_start_planning),
                status = MessageStatus.Sending,
            )
        var replaced = false
        // stripCardsBeforeUserMessage runs first and may already confirm this card if it sits on
        // the last visible assistant message; the card is still found by id. If found, the
        // confirmation message goes right after it; otherwise it goes at the end.
        _conversationState.update { cs ->
            val updated =
                stripCardsBeforeUserMessage(cs.messages).flatMap { m ->
                    when {
                        m.id == message.id && m.infoConfirmCard != null -> {
                            replaced = true
                            listOf(
                                m.copy(
                                    infoConfirmCard = m.infoConfirmCard.copy(isConfirmed = true)
                                ),
                                confirmMsg,
                            )
                        }

                        else -> listOf(m)
                    }
                }.let { if (replaced) it else it + confirmMsg }
            cs.copy(messages = updated)
        }
        // The card is not in the current conversation: mark it confirmed in the history sessions instead
        if (!replaced) {
            var changed = false
            _historySessions.update { sessions ->
                val updated =
                    sessions.map { s ->
                        if (s.messages.any { it.id == message.id && it.infoConfirmCard != null }) {
                            changed = true
                            s.copy(
                                messages =
                                    s.messages.map { m ->
                                        if (m.id == message.id && m.infoConfirmCard != null) {
                                            m.copy(
                                                infoConfirmCard = m.infoConfirmCard
                                                    .copy(isConfirmed = true)
                                            )
                                        } else m
                                    }
                            )
                        } else {
                            s
                        }
                    }
                if (changed) updated else sessions
            }
            if (changed) {
                ChatHistoryRepository.saveSessions(app, _historySessions.value)
            }
        }

        // Build the info_confirm payload sent via WebSocket
        val infoConfirm = JsonObject().apply {
            // The payload comes from the card passed in: its title as "goal" and each item as a
            // label/value pair.
            addProperty("goal", card.title)
            val itemsArr = JsonArray()
            card.items.forEach { item ->
                val itemObj = JsonObject().apply {
                    addProperty("label", item.label)
                    addProperty("value", item.value)
                }
                itemsArr.add(itemObj)
            }
            add("items", itemsArr)
        }

        isGenerationStopped = false
        isStreamFinalized = false
        finalizedAssistantId = null
        // The composer is emptied even if it held unrelated text.
        _conversationState.update {
            it.copy(composerText = "", composerState = ComposerState.Sending)
        }

        // Send a text part so the backend has content, plus info_confirm list
        val parts = listOf(ContentPart(type = "text", text = str(R.string.chat_info_confirm_start_planning)))

        // Build feedback JSON
        val feedbackJson = JsonObject().apply {
            // The messageId names the card being confirmed and goes as extraMetadata; the items
            // travel as the fifth argument.
            addProperty("messageId", message.id)
        }

        // Read mode from the currently selected guide action
        val modeValue =
            _selectedGuideActionId.value?.let { id ->
                _guideActions.value.find { it.id == id }?.mode
            }?.takeIf { it.isNotBlank() }

        val capturedMsgId = newMsgId
        val capturedModeValue = modeValue
        val msgAction: () -> Unit = {
            val ctxId = currentContextId
            val userId = ctxId?.split("-")?.getOrNull(1) ?: ""
            LogUtil.i("ChatViewModel", "onInfoConfirmConfirm: wsClient.sendMessage(msgId=$capturedMsgId, userId=$userId, mode=$capturedModeValue)")
            wsClient
                .sendMessage(
                    capturedMsgId,
                    parts,
                    userId,
                    capturedModeValue,
                    infoConfirm,
                    extraMetadata = feedbackJson,
                )
        }

        if (currentContextId != null) {
            msgAction()
        } else {
            pendingSendAction = msgAction
            wsClient.requestContextId(UserSessionManager.getUserId(app))
        }

        val typingMsg =
            ChatMessage(
                role = MessageRole.Assistant,
                type = MessageType.AssistantTyping,
                text = "",
                status = MessageStatus.Sending,
            )
        _conversationState.update { cs ->
            cs.copy(
                messages =
                    cs.messages.map {
                        if (it.id == confirmMsg.id) it.copy(status = MessageStatus.Sent) else it
                    } + typingMsg,
                generatingMessageId = typingMsg.id,
                composerState = ComposerState.Generating,
            )
        }
        saveCurrentSession()
    }

    /**
     * True when an active network exists and declares NET_CAPABILITY_INTERNET; no active network,
     * or no capabilities for it, give false.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ── Send Message ──

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    fun onSendMessage() {
        // Runs before any check, so the review card's dwell is reported with a follow-up even if
        // the send stops below.
        flushReviewCardTrack(hasFollowUp = true)
        val state = _conversationState.value
        // The text is trimmed once, and the same trimmed text is both shown and sent.
        val text = state.composerText.trim()
        val attachments = state.composerAttachments

        if (text.isBlank() && attachments.isEmpty()) {
            LogUtil.w("ChatViewModel", "onSendMessage: empty text and no attachments, skip")
            return
        }
        // Nothing goes to the AI before the user agreed; agreeing sends what waits in the composer.
        if (!AIAuthorizationManager.hasAgreed(app)) {
            pendingAIAuthAction = { onSendMessage() }
            AIAuthorizationManager.markDialogShown(app)
            _showAIAuthDialog.value = true
            return
        }
        // 离线检测：无网络或未连接时提示并中止发送
        if (!isNetworkAvailable()) {
            // Each abort here keeps the composer text and attachments, so the user can retry.
            showShortToast(str(R.string.chat_send_failed_retry))
            return
        }
        // A connected socket is required, even though a missing contextId can still delay the
        // actual send below.
        if (!wsClient.isConnected) {
            showShortToast(str(R.string.chat_send_failed_retry))
            return
        }
        // 检查图片上传状态（所有图片上传成功才发送）
        val allUploaded = attachments.all { it.uploadStatus == UploadStatus.Success }
        // If any image is still uploading or has failed, nothing is sent. The composer text,
        // attachments and cards are kept.
        if (!allUploaded) {
            return
        }
        // Once every check passes, all decision cards are cleared and open info-confirm buttons
        // disabled before the new turn starts.
        clearDecisionCard()
        clearInfoConfirmButtons()

        LogUtil.i(
            "ChatViewModel",
            "┌── onSendMessage: text=\"${text.take(50)}\", attachments=${attachments.size}, contextId=$currentContextId",
        )

        // 重置生成状态
        isGenerationStopped = false
        isStreamFinalized = false
        finalizedAssistantId = null

        // 1. 创建用户消息
        val msgId = nextMessageId()
        currentUserMessageId = msgId
        val msgType =
            if (attachments.isNotEmpty()) {
                MessageType.UserImageText
            } else {
                MessageType.UserText
            }

        val userMsg =
            ChatMessage(
                id = msgId,
                role = MessageRole.User,
                type = msgType,
                text = text,
                attachments = attachments,
                status = MessageStatus.Sending,
            )

        // The composer is emptied in the same update that appends the message, so a quick second
        // tap finds nothing to send.
        _conversationState.update { cs ->
            cs.copy(
                messages = stripCardsBeforeUserMessage(cs.messages) + userMsg,
                composerText = "",
                composerAttachments = emptyList(),
                composerState = ComposerState.Sending,
            )
        }
        // Recomputed so the opening area hides now that a visible message exists.
        updateDisplayState()

        // 2. 通过 WebSocket 发送（按 content[] 格式）
        val parts = mutableListOf<ContentPart>()
        if (text.isNotBlank()) {
            parts.add(ContentPart(type = "text", text = text))
        }
        // All attachments are Success here, so remoteUrl is normally used; localPath is only a
        // fallback, and an attachment with neither is skipped.
        attachments.forEach { att ->
            val url = att.remoteUrl ?: att.localPath ?: return@forEach
            parts.add(ContentPart(type = "image", image = ImageData(url = url)))
        }

        // 读取当前选中的底部功能入口 mode
        val modeValue =
            _selectedGuideActionId.value?.let { id ->
                _guideActions.value.find { it.id == id }?.mode
            }?.takeIf { it.isNotBlank() }

        // 构建发送动作（在 contextId 到达后执行或立即执行）
        val capturedMsgId = msgId
        val capturedParts = parts
        val capturedModeValue = modeValue
        // Runs now or after ContextIdReceived. reportTutorialCompletedIfNeeded fires only once the
        // message is actually handed to the socket.
        val msgAction: () -> Unit = {
            val ctxId = currentContextId
            val userId = ctxId?.split("-")?.getOrNull(1) ?: ""
            LogUtil.i("ChatViewModel", "│  onSendMessage: wsClient.sendMessage(msgId=$capturedMsgId, parts=${capturedParts.size}, userId=$userId, mode=$capturedModeValue)")
            wsClient.sendMessage(capturedMsgId, capturedParts, userId, capturedModeValue)
            reportTutorialCompletedIfNeeded()
        }

        if (currentContextId != null) {
            msgAction()
        } else {
            LogUtil.i("ChatViewModel", "│  onSendMessage: contextId is null, requesting contextId before send")
            pendingSendAction = msgAction
            wsClient.requestContextId(UserSessionManager.getUserId(app))
        }

        // 3. 标记用户消息为已发送，创建助手等待占位
        val typingMsg =
            ChatMessage(
                role = MessageRole.Assistant,
                type = MessageType.AssistantTyping,
                text = "",
                status = MessageStatus.Sending,
            )
        // The user message is marked Sent right after it is handed over or parked, not on a server
        // acknowledgement; MessageCreated later gives it the server id.
        _conversationState.update { cs ->
            cs.copy(
                messages =
                    cs.messages.map {
                        if (it.id == userMsg.id) it.copy(status = MessageStatus.Sent) else it
                    } + typingMsg,
                generatingMessageId = typingMsg.id,
                composerState = ComposerState.Generating,
            )
        }
        saveCurrentSession()

        LogUtil.i("ChatViewModel", "└── onSendMessage: done, msgCount=${_conversationState.value.messages.size}")
    }

    fun markLastInputAsManual() { lastPlanType = "manual" }

    fun markLastInputAsSug() { lastPlanType = "sug" }

    /** 语音识别文本自动发送。 */
    fun sendVoiceText(text: String) {
        if (text.isBlank()) return
        lastPlanType = "manual"
        onComposerTextChanged(text)
        onSendMessage()
    }

    /**
     * Stop the currently running generation.
     */
    fun onStopGenerating() {
        // A second stop does nothing until a new send resets the flag.
        if (isGenerationStopped) {
            LogUtil.i("ChatViewModel", "onStopGenerating: ignored (already stopped), currentUserMessageId=$currentUserMessageId")
            return
        }
        val state = _conversationState.value
        val lastAssistant = state.messages.lastOrNull {
            it.role == MessageRole.Assistant
        }
        LogUtil.i("ChatViewModel", "onStopGenerating: userTriggered=true, currentUserMessageId=$currentUserMessageId, generatingMessageId=${state.generatingMessageId}, composerState=${state.composerState}, contextId=$currentContextId, inThinkingFlow=$isInThinkingFlow, msgCount=${state.messages.size}, lastAssistantType=${lastAssistant?.type}, lastAssistantStatus=${lastAssistant?.status}, lastAssistantTextLen=${lastAssistant?.text?.length ?: 0}")

        // Set before anything else, so events still in flight for this round are ignored.
        isGenerationStopped = true
        isInThinkingFlow = false

        // 1. Send stop message to backend
        wsClient.stopDialogue(currentUserMessageId ?: "")

        // 2. Flush pending typewriter buffers
        stopTypewriter()

        // 3. Mark any in-progress timeline card as stopped
        markTimelineCardStopped()

        // 4. Finalize messages that are still typing
        finalizeTypingMessages()

        // ── DIAGNOSTIC DUMP: state after finalizeTypingMessages ──
        val postFinalizeState = _conversationState.value
        LogUtil.i("ChatViewModel", "onStopGenerating POST finalize: msgCount=${postFinalizeState.messages.size}")
        postFinalizeState.messages.forEachIndexed { i, msg ->
            LogUtil.i("ChatViewModel", "  [$i] role=${msg.role}, type=${msg.type}, status=${msg.status}, text=\"${msg.text.take(30)}\"")
        }

        // 5. Find last user message index, scan only this conversation turn
        val afterStop = _conversationState.value
        // Only messages after the last user message belong to this turn; with no user message, the
        // whole list is used.
        val lastUserIdx = afterStop.messages.indexOfLast {
            it.role == MessageRole.User
        }
        val currentTurnMsgs = if (lastUserIdx >= 0) afterStop.messages.subList(lastUserIdx + 1, afterStop.messages.size) else afterStop.messages

        val lastCurrentTurnAssistant = currentTurnMsgs.lastOrNull {
            it.role == MessageRole.Assistant &&
            (it.type == MessageType.AssistantText || it.type == MessageType.AssistantThinkingCard)
        }

        // A stopped thinking card whose timeline never completed already shows that the round
        // ended, so no extra tip is needed.
        val hasPendingStopCard = currentTurnMsgs.any {
            it.type == MessageType.AssistantThinkingCard &&
            it.thinkingCard?.systemCallCmd == "Stop" &&
            !it.thinkingCard!!.isTimelineComplete
        }

        // 6. Mark the sent reply as failed, or add a stopped tip (skip if pending Stop card exists)
        if (lastCurrentTurnAssistant != null &&
            lastCurrentTurnAssistant.type == MessageType.AssistantText &&
            lastCurrentTurnAssistant.status == MessageStatus.Sent &&
            lastCurrentTurnAssistant.text.isNotEmpty()) {
            // A partial answer that finalizeTypingMessages turned into Sent text is marked Failed.
            // Otherwise, unless such a thinking card exists, a "stopped" system tip is appended.
            // Example: stopped after 40 characters, that bubble fails; stopped before any text,
            // the empty bubble is removed and the tip added.
            _conversationState.update {
                it.copy(messages = it.messages.map { msg ->
                    if (msg.id == lastCurrentTurnAssistant.id)
                        msg.copy(status = MessageStatus.Failed)
                    else msg
                })
            }
        } else if (!hasPendingStopCard) {
            val stoppedMsg = ChatMessage(
                role = MessageRole.System,
                type = MessageType.SystemTip,
                text = str(R.string.chat_assistant_stopped)
            )
            _conversationState.update { it.copy(messages = it.messages + stoppedMsg) }
        }

        currentUserMessageId = null

        saveCurrentSession()
    }

    /**
     * Regenerate a failed or existing assistant message by re-sending the preceding user message
     * as a new message.
     */
    fun onRegenerateMessage(assistantMessage: ChatMessage) {
        LogUtil.i("ChatViewModel", "┌── onRegenerateMessage: assistantMsgId=${assistantMessage.id}, role=${assistantMessage.role}, type=${assistantMessage.type}")
        val state = _conversationState.value
        // Nothing is regenerated while a reply is streaming.
        if (state.composerState == ComposerState.Generating) {
            LogUtil.w("ChatViewModel", "└── onRegenerateMessage: SKIP (still generating)")
            return
        }

        // ── Clean up UI state ──
        clearDecisionCard()
        clearInfoConfirmButtons()

        val assistantIdx = state.messages.indexOfFirst { it.id == assistantMessage.id }
        if (assistantIdx < 0) { LogUtil.w("ChatViewModel", "└── onRegenerateMessage: SKIP (msg not found)"); return }
        // The nearest user message before the target is re-sent; if there is none and the target
        // is itself a user message, the target is re-sent. The copy is appended at the end as a
        // new message, and older messages stay.
        val precedingUser = state.messages.take(assistantIdx).lastOrNull { it.role == MessageRole.User }
            ?: if (assistantMessage.role == MessageRole.User) assistantMessage else null
        if (precedingUser == null) { LogUtil.w("ChatViewModel", "└── onRegenerateMessage: SKIP (no preceding user msg)"); return }
        LogUtil.i("ChatViewModel", "│  onRegenerateMessage: re-sending userText=\"${precedingUser.text.take(30)}\" as new message")

        // ── Force fresh send: stop old trigger, create new message ID ──
        val oldUserMsgId = currentUserMessageId
        // A round that is still tracked is stopped on the server before the copy is sent.
        if (!oldUserMsgId.isNullOrEmpty()) {
            LogUtil.i("ChatViewModel", "│  onRegenerateMessage: stopDialogue(prevMsgId=$oldUserMsgId) before re-send")
            wsClient.stopDialogue(oldUserMsgId)
        }
        isGenerationStopped = false
        isStreamFinalized = false
        finalizedAssistantId = null
        val newMsgId = nextMessageId()
        currentUserMessageId = newMsgId
        val regenMsg = ChatMessage(
            id = newMsgId,
            role = MessageRole.User,
            type = if (precedingUser.attachments.isNotEmpty()) MessageType.UserImageText else MessageType.UserText,
            text = precedingUser.text,
            attachments = precedingUser.attachments,
            status = MessageStatus.Sending
        )
        _conversationState.update { s ->
            s.copy(messages = stripCardsBeforeUserMessage(s.messages) + regenMsg)
        }

        // ── Build content parts and send ──
        val parts = mutableListOf<ContentPart>()
        if (precedingUser.text.isNotBlank()) parts.add(ContentPart(type = "text", text = precedingUser.text))
        // Image parts use the remote URL, or the local path when there is none.
        precedingUser.attachments.forEach { att -> (att.remoteUrl ?: att.localPath)?.let { uri -> parts.add(ContentPart(type = "image", image = ImageData(uri))) } }

        val selectedId = _selectedGuideActionId.value
        val guideMode = selectedId?.let { id -> _guideActions.value.find { it.id == id }?.mode?.takeIf { it.isNotBlank() } }

        val doSend: () -> Unit = {
            val ctxId = currentContextId
            val userId = ctxId?.split("-")?.getOrNull(1) ?: ""
            LogUtil.i("ChatViewModel", "│  onRegenerateMessage: wsClient.sendMessage(msgId=$newMsgId, parts=${parts.size}, userId=$userId, mode=$guideMode)")
            wsClient.sendMessage(messageId = newMsgId, contentParts = parts, userId = userId, mode = guideMode)
        }
        if (currentContextId != null) doSend() else {
            LogUtil.i("ChatViewModel", "│  onRegenerateMessage: contextId is null, requesting contextId before send")
            pendingSendAction = doSend
            wsClient.requestContextId(UserSessionManager.getUserId(app))
        }

        // ── Add typing placeholder ──
        val typingMsg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantTyping,
            text = "",
            status = MessageStatus.Sending
        )
        _conversationState.update { s ->
            s.copy(
                messages = s.messages.map { msg ->
                    if (msg.id == regenMsg.id) msg.copy(status = MessageStatus.Sent) else msg
                } + typingMsg,
                generatingMessageId = typingMsg.id,
                composerState = ComposerState.Generating
            )
        }
        updateDisplayState()

        saveCurrentSession()
        LogUtil.i("ChatViewModel", "└── onRegenerateMessage: done")
    }

    /**
     * Trigger the next phase, passing the last phaseId to the server when one is known.
     */
    fun onNextPhase() {
        LogUtil.i("ChatViewModel", "onNextPhase")
        val state = _conversationState.value
        // Skipped while a reply is generating.
        if (state.composerState == ComposerState.Generating) {
            LogUtil.w("ChatViewModel", "onNextPhase: SKIP (still generating)")
            return
        }

        // The last timeline card's phaseId, or the stored one; it is sent under "phaseId" only
        // when non-blank.
        val lastPhaseId = getLastPhaseId()
        isGenerationStopped = false
        isStreamFinalized = false
        finalizedAssistantId = null
        val nextMsgId = nextMessageId()
        currentUserMessageId = nextMsgId

        // ── Add user placeholder message ──
        val phaseText = str(R.string.chat_open_next_phase)
        val userMsg = ChatMessage(
            id = nextMsgId,
            role = MessageRole.User,
            type = MessageType.UserText,
            text = phaseText
        )
        // Appended without stripping cards, unlike onSendMessage.
        _conversationState.update { s ->
            s.copy(messages = s.messages + userMsg)
        }

        // ── Send message, with the last phaseId in the business context if present ──
        val contentParts = listOf(ContentPart(type = "text", text = phaseText))
        val wsBusinessContext = JsonObject()
        if (!lastPhaseId.isNullOrBlank()) {
            wsBusinessContext.addProperty("phaseId", lastPhaseId)
        }

        val selectedId = _selectedGuideActionId.value
        val guideMode = selectedId?.let { id -> _guideActions.value.find { it.id == id }?.mode?.takeIf { it.isNotBlank() } }

        val doSend: () -> Unit = {
            val ctxId = currentContextId
            val userId = ctxId?.split("-")?.getOrNull(1) ?: ""
            LogUtil.i("ChatViewModel", "│  onNextPhase: wsClient.sendMessage(msgId=$nextMsgId, userId=$userId, mode=$guideMode, phaseId=$lastPhaseId)")
            wsClient.sendMessage(messageId = nextMsgId, contentParts = contentParts, userId = userId, mode = guideMode, metadataData = wsBusinessContext)
        }
        if (currentContextId != null) doSend() else {
            pendingSendAction = doSend
            wsClient.requestContextId(UserSessionManager.getUserId(app))
        }

        // ── Add assistant typing placeholder ──
        val typingMsg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantTyping,
            text = "",
            status = MessageStatus.Sending
        )
        _conversationState.update { s ->
            s.copy(
                messages = s.messages + typingMsg,
                generatingMessageId = typingMsg.id,
                composerState = ComposerState.Generating
            )
        }
        saveCurrentSession()
    }

    /**
     * Drains streamBuffer one character every 20 ms into the generating message, about 50
     * characters per second, so a 200-character delta takes about 4 s. It stops when the buffer is
     * empty or nothing is generating, leaving any rest in the buffer for flushStreamBuffer or
     * stopTypewriter.
     */
    private fun startTypewriterIfNeeded() {
        if (typewriterJob?.isActive == true) return
        typewriterJob = viewModelScope.launch {
            while (streamBuffer.isNotEmpty()) {
                val msgId = _conversationState.value.generatingMessageId ?: break
                val char = streamBuffer[0]
                streamBuffer.deleteCharAt(0)

                // Each character is a full state update of the message list.
                _conversationState.update { state ->
                    state.copy(
                        messages = state.messages.map { msg ->
                            if (msg.id == msgId) msg.copy(text = msg.text + char)
                            else msg
                        }
                    )
                }
                delay(20L)
            }
        }
    }

    // Flush all remaining stream buffer content instantly (no typewriter delay)
    private fun flushStreamBuffer() {
        // Cancelled first, so the job cannot take characters while the rest is copied.
        typewriterJob?.cancel()
        typewriterJob = null
        val remaining = streamBuffer.toString()
        streamBuffer.clear()
        if (remaining.isEmpty()) return
        // With no generating message, the remaining text is lost, since the buffer was already
        // cleared.
        val msgId = _conversationState.value.generatingMessageId ?: return
        _conversationState.update { state ->
            state.copy(
                messages = state.messages.map { msg ->
                    if (msg.id == msgId) msg.copy(text = msg.text + remaining) else msg
                }
            )
        }
    }

    /**
     * Discards buffered answer text, and also stops the thinking typewriter and clears its queue
     * and drawn text.
     */
    private fun stopTypewriter() {
        typewriterJob?.cancel()
        typewriterJob = null
        streamBuffer.clear()
        stopThinkingTypewriter()
    }

    // ── Thinking 卡片打字机：逐字逐字动画 + 前端批量节流写库 ──────

    private fun startThinkingTypewriterIfNeeded() {
        // Same pace as the answer typewriter, but each step rewrites the whole card: Outputting
        // status, the progress title, the content so far and the elapsed seconds.
        if (thinkingTypewriterJob?.isActive == true) return
        thinkingTypewriterJob = viewModelScope.launch {
            // Counts characters since the last save; the session is written every 50 characters
            // and the count restarts.
            var writeCount = 0
            while (thinkingBuffer.isNotEmpty()) {
                val msgId = thinkingCardMessageId ?: break
                val char = thinkingBuffer[0]
                thinkingBuffer.deleteCharAt(0)
                thinkingDisplayedText.append(char)
                writeCount++

                val currentDisplayText = thinkingDisplayedText.toString()
                val elapsed = ((System.currentTimeMillis() - thinkingStartTime) / 1000).toInt()

                _conversationState.update { state ->
                    state.copy(
                        messages = state.messages.map { msg ->
                            if (msg.id == msgId) msg.copy(
                                thinkingCard = msg.thinkingCard?.copy(
                                    status = ThinkingCardStatus.Outputting,
                                    title = str(R.string.chat_task_analyzing_progress),
                                    content = currentDisplayText,
                                    durationSeconds = elapsed
                                )
                            ) else msg
                        }
                    )
                }

                // 前端批量写库：每 50 字符保存一次会话
                if (writeCount >= THINKING_TYPEWRITER_BATCH_SIZE) {
                    saveCurrentSession()
                    writeCount = 0
                }
                delay(20L)
            }
        }
    }

    /**
     * Moves all queued thinking text into the drawn text at once, writes it into the card with the
     * elapsed time, and saves. The drawn text grows even when no card id is set.
     */
    private fun flushThinkingBuffer() {
        thinkingTypewriterJob?.cancel()
        thinkingTypewriterJob = null
        val remaining = thinkingBuffer.toString()
        thinkingBuffer.clear()
        if (remaining.isEmpty()) return
        thinkingDisplayedText.append(remaining)

        val msgId = thinkingCardMessageId ?: return
        val fullText = thinkingDisplayedText.toString()
        val elapsed = ((System.currentTimeMillis() - thinkingStartTime) / 1000).toInt()
        _conversationState.update { state ->
            state.copy(
                messages = state.messages.map { msg ->
                    if (msg.id == msgId) msg.copy(
                        thinkingCard = msg.thinkingCard?.copy(
                            status = ThinkingCardStatus.Outputting,
                            title = str(R.string.chat_task_analyzing_progress),
                            content = fullText,
                            durationSeconds = elapsed
                        )
                    ) else msg
                }
            )
        }
        saveCurrentSession()
    }

    /**
     * Drops the queue and the drawn text, so the next card's display starts from empty; the full
     * received text in thinkingAccumulatedText is kept.
     */
    private fun stopThinkingTypewriter() {
        thinkingTypewriterJob?.cancel()
        thinkingTypewriterJob = null
        thinkingBuffer.clear()
        thinkingDisplayedText.clear()
    }

    // ── Convert AssistantTyping bubbles to AssistantText (dropping empty ones) and clean up ──
    private fun finalizeTypingMessages() {
        // 调试：打印消息统计
        val allMessages = _conversationState.value.messages
        val typingCount = allMessages.count { it.type == MessageType.AssistantTyping }
        val typingWithText = allMessages.count { it.type == MessageType.AssistantTyping && it.text.isNotEmpty() }
        LogUtil.d(TAG, "finalizeTypingMessages: PRE msgCount=${allMessages.size}, typingCount=$typingCount, typingWithText=$typingWithText")

        // The first typing bubble with text, scanning from the start, becomes
        // finalizedAssistantId; with none it is null.
        val finalMsg = allMessages.find {
            it.type == MessageType.AssistantTyping && it.text.isNotEmpty()
        }
        finalizedAssistantId = finalMsg?.id
        // Typing bubbles with text become Sent AssistantText and empty ones are removed.
        // Generation ends, and the composer returns to Editing or Idle depending on its text.
        _conversationState.update { s ->
            s.copy(
                messages = s.messages.mapNotNull { msg ->
                    if (msg.type == MessageType.AssistantTyping) {
                        if (msg.text.isNotEmpty()) {
                            LogUtil.d(TAG, "finalizeTypingMessages: converting typing→text, id=${msg.id}, textLen=${msg.text.length}")
                            msg.copy(type = MessageType.AssistantText, status = MessageStatus.Sent)
                        } else {
                            LogUtil.d(TAG, "finalizeTypingMessages: REMOVING empty typing bubble id=${msg.id}")
                            null
                        }
                    } else msg
                },
                generatingMessageId = null,
                composerState = if (s.composerText.isNotBlank()) ComposerState.Editing
                                else ComposerState.Idle
            )
        }
        // 调试：确认清理后状态
        val afterMessages = _conversationState.value.messages
        LogUtil.d(TAG, "finalizeTypingMessages: POST msgCount=${afterMessages.size}")

        // 只有当不在 Thinking 流程中时，才清空 Thinking 卡片状态
        if (!isInThinkingFlow) {
            // Inside a thinking flow, the card id and text survive, so later thinking deltas
            // continue the same card.
            thinkingCardMessageId = null
            thinkingAccumulatedText.clear()
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // onCleanContext
    // ══════════════════════════════════════════════════════════════════════════
    fun onCleanContext() {
        LogUtil.i(TAG, "┌── onCleanContext: clearing context, contextId=$currentContextId")

        // Clears everything local and starts a new server context. It stops streaming, erases
        // saved and in-memory history and opening cards, stops the tracked round, asks the server
        // to clean the context, and resets conversation state and counters. It then hides history,
        // shows the guide and the opening, and requests a new contextId.
        stopTypewriter()
        ChatHistoryRepository.clearAll(app)

        _historySessions.value  = emptyList()
        _openingReviewCard.value     = null
        _openingDecisionReceipt.value = null

        val oldMessageId = currentUserMessageId
        if (!oldMessageId.isNullOrEmpty()) {
            LogUtil.i(TAG, "onCleanContext: stopDialogue(messageId=$oldMessageId) before cleanContext")
            wsClient.stopDialogue(oldMessageId)
        }
        // Called after the stop, so the stop names a message in the old context.
        wsClient.cleanContext()

        _conversationState.update { ChatConversationState() }

        currentUserMessageId = null
        // Ids restart at counter 1 but carry a new millisecond part, so they stay unique.
        messageCounter       = 0
        isInThinkingFlow     = false
        thinkingCardMessageId     = null
        thinkingAccumulatedText.clear()
        phaseId  = null
        sessionStartTime = System.currentTimeMillis()
        updateCurrentSessionLabel()

        promptTimeoutJob?.cancel()

        _historyViewState.value = HistoryViewState.Hidden
        hasClearedContextOnce = true

        _displayState.update {
            it.copy(triggerGuide = true, isTransitionOverlayVisible = false, showGuideAction = !_guideActions.value.isEmpty())
        }
        loadOpeningCard()

        // Skip the animation on the next refresh
        suppressNextRefreshAnimation = true

        val userId = UserSessionManager.getUserId(app)
        // The ContextIdReceived that answers this stores the new id and fetches history for it,
        // without the spinner.
        wsClient.requestContextId(userId)
        LogUtil.i(TAG, "└── onCleanContext: done, re-requesting contextId for userId=$userId")
    }

    /** 刷新建议区域（重新加载开场卡片） */
    fun onRefreshSuggestions() {
        LogUtil.d(TAG, "onRefreshSuggestions: reloading opening cards")
        loadOpeningCard(forceRefresh = true)
    }

    /**
     * 内部使用：用户点击建议后，弹起输入框并发送 prompt。
     */
    fun onSuggestionClicked(card: SuggestionCard) {
        LogUtil.d("ChatViewModel", "onSuggestionClicked: title=\"${card.title.take(30)}\"")
        // 计算停留时长并上报灵感点击
        val shownAt = suggestionShownAtMillis ?: System.currentTimeMillis()
        // For example, shown 3,600 ms ago gives 3.6 s; an unknown show time gives 0.
        val durationSec = ((System.currentTimeMillis() - shownAt) / 1000.0).coerceAtLeast(0.0)
        ChatTrackingHelper.trackAhaSuggestion(card, durationSec)
        // 上报指令发送点击
        ChatTrackingHelper.trackSugCommandClick(card.title)
        // 标记方案来源：灵感
        lastPlanType = "sug"
        // 重定向到 AI 部分的工作流
        onComposerTextChanged(card.title)
        onSendMessage()
    }

    // ── 行动哨兵 ──

    fun onGuideActionClicked(action: GuideAction) {
        // 清除决策卡与信息确认按钮
        clearDecisionCard()
        clearInfoConfirmButtons()
        // Tapping the selected action deselects it; any other tap selects the tapped action.
        // Tapping A and then A again leaves nothing selected.
        val prevId = _selectedGuideActionId.value
        val isSelecting = prevId != action.id
        LogUtil.i("ChatViewModel", "onGuideActionClicked: id=${action.id}, mode=${action.mode}, label=${action.label}, op=${if (isSelecting) "select" else "deselect"}, prevId=$prevId, guideActionCount=${_guideActions.value.size}")

        // 选中"决策建议" → 上报决策建议入口点击
        if (isSelecting && action.label == "决策建议") {
            LogUtil.i("ChatViewModel", "decision_feature_trigger: source=entry_sug (clicked 决策建议 entry)")
            ChatTrackingHelper.trackDecisionFeatureTrigger("entry_sug")
        }

        // 再次点击已选中的行动则取消选中，否则选中并使用其 prompt 作为输入框提示
        _selectedGuideActionId.update { current ->
            if (current == action.id) {
                // A side effect inside update: the lambda can run more than once under contention,
                // but each run writes the same placeholder.
                _composerPlaceholder.value = defaultComposerPlaceholder()
                null
            } else {
                // A blank prompt falls back to the default placeholder.
                _composerPlaceholder.value = action.prompt.ifBlank { defaultComposerPlaceholder() }
                action.id
            }
        }

    }

    /**
     * The session is saved first; leaving then reports review and session-end tracking and
     * detaches from the socket.
     */
    override fun onCleared() {
        super.onCleared()
        LogUtil.i("ChatViewModel", "onCleared: saving session and leaving page")
        saveCurrentSession()
        leaveChatPage()
    }

    /**
     * App 从后台恢复前台时调用。
     * 除非仍在生成中且 WS 已连接，否则拉一次最新的结构化消息。
     * 此处不处理 WebSocket 连接。
     * 静默拉取，不跳转历史列表。
     */
    fun onResumeFromBackground(afterReconnect: Boolean = false) {
        // Without a contextId there is no history to fetch.
        val contextId = currentContextId
        if (contextId.isNullOrEmpty()) {
            LogUtil.w("ChatViewModel", "onResumeFromBackground: contextId is null, skip")
            return
        }

        // 仍在生成中且 WS 已连接时，不需要拉历史
        val isGenerating = _conversationState.value.generatingMessageId != null || isInThinkingFlow
        // Skip only when both hold; a live generation with a dropped (or just reconnected) socket still fetches.
        if (isGenerating && wsClient.isConnected && !afterReconnect) {
            LogUtil.i("ChatViewModel", "onResumeFromBackground: generation active & WS connected, skip")
            return
        }

        LogUtil.i("ChatViewModel", "onResumeFromBackground: fetching history silently")
        // The flags are set before launching, so handleHistoryList merges the result into the live
        // messages instead of showing the history list.
        isAutoFetchHistory = true
        isResumeFetch = true

        viewModelScope.launch {
            try {
                val dto = withTimeout(HISTORY_FETCH_TIMEOUT_MS) { onResumeFromBackgroundResp(this@ChatViewModel, contextId) }
                if (dto.isSuccess && dto.data != null) {
                    LogUtil.i("ChatViewModel", "onResumeFromBackground: HTTP success")
                    // The cast expects the response data to be a JsonObject; anything else throws
                    // into the catch below.
                    handleHistoryList(dto.data as JsonObject)
                } else {
                    LogUtil.w("ChatViewModel", "onResumeFromBackground: HTTP failed, code=${dto.code}")
                    isAutoFetchHistory = false
                    isResumeFetch = false
                }
            } catch (e: Exception) {
                LogUtil.e("ChatViewModel", "onResumeFromBackground: HTTP error (${e::class.simpleName})", e)
                isAutoFetchHistory = false
                isResumeFetch = false
            }
        }
    }

    /**
     * Loads saved sessions, keeps interactive cards only on the latest round through
     * stripNonLatestCards, and refreshes the session label.
     */
    private fun loadHistory() {
        // 历史加载时清洗：有且仅有全局最后一条会话允许保留完整结构化数据
        val all = stripNonLatestCards(ChatHistoryRepository.loadSessions(app))
        _historySessions.value = all
        val totalMsgs = all.sumOf { it.messages.size }
        LogUtil.i("ChatViewModel", "loadHistory: loaded ${all.size} sessions, totalMsgs=$totalMsgs")
        updateCurrentSessionLabel()
    }

    /**
     * 检查最新历史会话是否处于生成中（isGenerating=true）。
     * 如果是，恢复 ConversationState 的进行中状态。
     */
    private fun restoreGeneratingStateIfNeeded() {
        val sessions = _historySessions.value
        if (sessions.isEmpty()) return
        val lastSession = sessions.last()
        // Only the last session is considered, and only if it was saved while still generating.
        if (!lastSession.isGenerating) return

        LogUtil.i("ChatViewModel", "restoreGeneratingState: restoring generating session, msgs=${lastSession.messages.size}")

        // 找到最后一个 AssistantTyping 消息作为 placeholder
        val placeholder = lastSession.messages.findLast { it.type == MessageType.AssistantTyping }
        // 找到最后一个尚未结束的 Thinking 卡片
        val lastResidual = lastSession.messages.findLast {
            it.type == MessageType.AssistantThinkingCard && it.thinkingCard?.status != ThinkingCardStatus.End
        }
        // 如果历史中 timeline 消息的时间轴仍为空，恢复时也显示 skeleton
        val isTimelineSkeleton = lastSession.messages.any { msg ->
            msg.type == MessageType.AssistantTimelineCard &&
                    msg.status == MessageStatus.Sending &&
                    msg.timelineCard?.days?.isEmpty() == true
        }

        // The generating id is the last typing bubble, else the open thinking card, else the fixed
        // "restored_generating" when only a skeleton remains. That last id matches no message but
        // keeps the composer in Generating until a reply or merge ends it.
        val generatingId = placeholder?.id
            ?: lastResidual?.id
            ?: if (isTimelineSkeleton) "restored_generating" else null
        // 如果历史中存在未结束的 Thinking 卡片，恢复 isInThinkingFlow
        // 使得 Fake Reasoning 定时器和后续 thought 事件能继续正常处理
        if (lastResidual != null) {
            isInThinkingFlow = true
            thinkingCardMessageId = lastResidual.id
            // 将已累积的 thinking 内容同步到 accumulatedText 和 displayedText
            val existingContent = lastResidual.thinkingCard?.content ?: ""
            thinkingAccumulatedText.clear()
            thinkingAccumulatedText.append(existingContent)
            thinkingDisplayedText.clear()
            thinkingDisplayedText.append(existingContent)
            // Moved back by the saved duration so the timer continues; a card saved at 12 s
            // resumes showing 12 s.
            thinkingStartTime = System.currentTimeMillis() - (lastResidual.thinkingCard?.durationSeconds ?: 0) * 1000L
        }

        // 恢复会话状态
        _conversationState.update {
            it.copy(
                messages = lastSession.messages.map { msg ->
                    // 恢复时清除占位标记，进行中状态由 generatingMessageId 表示
                    msg.copy(isPlaceholder = false)
                },
                generatingMessageId = generatingId,
                composerState = if (generatingId != null) ComposerState.Generating else ComposerState.Idle,
            )
        }

        // 标记已从历史恢复进行中的会话
        restoredGeneratingSession = true

        // 从历史列表中移除此 session
        _historySessions.update { it.dropLast(1) }
    }

    /**
     * 当收到带 server message_id 的 stream 信号时，
     * 尝试将当前 generatingMessageId 映射到服务器ID。
     */
    private fun tryMapGeneratingMessageId(serverMsgId: String?) {
        // Ignored without a server id or a generating bubble, or when another message already
        // holds the id.
        if (serverMsgId.isNullOrEmpty()) return
        val currentGenId = _conversationState.value.generatingMessageId ?: return
        // 已经是这个 id 了，不需要替换
        if (currentGenId == serverMsgId) return
        // 检查消息列表中是否已存在新 id 的消息
        val alreadyExists = _conversationState.value.messages.any { it.id == serverMsgId }
        if (alreadyExists && currentGenId != serverMsgId) {
            // 新 id 已在消息列表中（已被接管），不需要迁移
            return
        }

        // 替换消息列表中匹配 generatingMessageId 的消息的 id
        _conversationState.update { state ->
            val updated = state.messages.toMutableList()
            val index = updated.indexOfFirst { it.id == currentGenId }
            if (index >= 0) {
                updated[index] = updated[index].copy(id = serverMsgId)
            }
            // generatingMessageId moves to the server id even if the bubble was not found.
            state.copy(messages = updated, generatingMessageId = serverMsgId)
        }
        LogUtil.d("ChatViewModel", "tryMapGeneratingMessageId: $currentGenId → $serverMsgId")
    }

    // ═══════════════════════════════════════════
    //  历史
    // ═══════════════════════════════════════════

    private fun saveCurrentSession() {
        // Without a contextId or any messages nothing is saved, so a conversation begun before the
        // id arrives is first saved by a later event.
        val contextId = currentContextId ?: return
        val messages = _conversationState.value.messages
        if (messages.isEmpty()) return
        // 检查 generatingMessageId —— 恢复的会话可能没有 placeholder 但仍在生成中
        // 同时检查 isInThinkingFlow —— 即使 residualCard 已 finalize，思考流程仍可能继续
        val hasPlaceholder = _conversationState.value.generatingMessageId != null
        val inThinkingFlow = isInThinkingFlow
        // 也检查时间轴 skeleton（timeline card status=Sending 但 days=[]），需要标记为 isGenerating=true
        val hasSkeleton = messages.any { msg ->
            msg.type == MessageType.AssistantTimelineCard &&
            msg.status == MessageStatus.Sending &&
            msg.timelineCard?.days?.isEmpty() == true
        }
        // Any one of three signs keeps the session marked generating: a generating id, an active
        // thinking flow, or a timeline skeleton. restoreGeneratingStateIfNeeded reads this flag on
        // the next start.
        val isStillGenerating = hasPlaceholder || inThinkingFlow || hasSkeleton
        LogUtil.d("ChatViewModel", "saveCurrentSession: contextId=$contextId, msgs=${messages.size}, isGenerating=$isStillGenerating(typing=$hasPlaceholder,thinking=$inThinkingFlow,skeleton=$hasSkeleton), types=${messages.takeLast(3).map { it.type.name }}")
        // 保存时仅保留默认可见的消息，并标记为已读
        val visibleMessages = messages.filter { it.visibility }
        // Hidden messages are left out, and the saved ones are marked seen. The session start is
        // the first visible message's createdAt, or sessionStartTime when there is none.
        val session = ChatSession(
            contextId = contextId,
            sessionStartTime = visibleMessages.firstOrNull()?.createdAt ?: sessionStartTime,
            messages = visibleMessages.map { it.copy(isSeen = true) },
            isCompleted = true,
            isGenerating = isStillGenerating,
        )
        ChatHistoryRepository.appendOrUpdateSession(app, session)
    }

    /**
     * 标记历史消息为已读。
     */
    fun markHistoryMessagesSeen(messageIds: Set<String>) {
        if (messageIds.isEmpty()) return
        // 先更新 StateFlow
        _historySessions.update { sessions ->
            sessions.map { session ->
                val hasTarget = session.messages.any { it.id in messageIds && !it.isSeen }
                if (!hasTarget) return@map session
                val updatedMessages = session.messages.map { msg ->
                    if (msg.id in messageIds && !msg.isSeen) msg.copy(isSeen = true) else msg
                }
                session.copy(messages = updatedMessages)
            }
        }
        // 再持久化，确保下次加载时 isSeen 状态正确
        com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository.saveSessions(app, _historySessions.value)
    }

    /**
     * Marks every message and every session read and saves. refreshHistory calls it when the
     * history list opens.
     */
    private fun markAllHistorySessionsAsRead() {
        _historySessions.update { sessions ->
            sessions.map { session ->
                session.copy(
                    messages = session.messages.map { msg ->
                        if (!msg.isSeen) msg.copy(isSeen = true) else msg
                    },
                    isRead = true
                )
            }
        }
        ChatHistoryRepository.saveSessions(app, _historySessions.value)
    }

    // ========== 内部工具 ==========

    private fun archiveCurrentSession() {
        // Saves the live session, then reloads all sessions from storage with interactive cards
        // kept only on the latest round.
        saveCurrentSession()
        _historySessions.value = stripNonLatestCards(ChatHistoryRepository.loadSessions(app))
    }

    /** 从服务端拉取历史列表，单次请求 15 秒超时 */
    private fun fetchServerHistory() {
        // Always restarts from the first page.
        historyNextCursor = 0
        // The suppress flag skips the spinner for one fetch only.
        if (suppressNextRefreshAnimation) {
            suppressNextRefreshAnimation = false
        } else {
            _isRefreshingHistory.value = true
        }

        val contextId = currentContextId
        if (contextId.isNullOrEmpty()) {
            LogUtil.w(TAG, "fetchServerHistory: contextId is null, skip")
            _isRefreshingHistory.value = false
            return
        }

        viewModelScope.launch {
            try {
                val response = withTimeout(HISTORY_FETCH_TIMEOUT_MS) {
                    fetchServerHistoryResp(this@ChatViewModel, contextId)
                }
                val data = response.data
                if (response.isSuccess && data != null) {
                    LogUtil.i(TAG, "fetchServerHistory: HTTP success, data=${data.toString().take(500)}")
                    // Paging is updated before the list is handled, so hasMoreHistory is already
                    // correct when the list appears.
                    updateHistoryPaging(data)
                    handleHistoryList(data)
                } else {
                    LogUtil.w(TAG, "fetchServerHistory: HTTP failed, code=${response.code}, msg=${response.message}")
                    _isRefreshingHistory.value = false
                    isAutoFetchHistory = false
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "fetchServerHistory: HTTP error (${e::class.simpleName})", e)
                _isRefreshingHistory.value = false
                isAutoFetchHistory = false
            }
        }
    }

    /** 用户手动下拉刷新历史 */
    fun refreshHistory() {
        // A pull moves Hidden to Prompt when history exists; a second pull before the 3 s timeout
        // moves Prompt to Visible; Visible ignores pulls. Example: pull, then wait 4 s, gives
        // Hidden again; pull twice quickly gives Visible.
        when (_historyViewState.value) {
            HistoryViewState.Hidden -> {
                if (_historySessions.value.isNotEmpty()) {
                    // 有历史 → 显示历史提示，超时后仍为提示状态则自动收起
                    _historyViewState.value = HistoryViewState.Prompt
                    updateDisplayState()
                    promptTimeoutJob?.cancel()
                    promptTimeoutJob = viewModelScope.launch {
                        delay(HISTORY_AUTO_HIDE_DELAY_MS)
                        if (_historyViewState.value == HistoryViewState.Prompt) {
                            _historyViewState.value = HistoryViewState.Hidden
                            updateDisplayState()
                        }
                    }
                }
                // 无历史 → 不响应下拉，不播放任何动画
            }
            HistoryViewState.Prompt -> {
                promptTimeoutJob?.cancel()
                resetThinkingCardExpandState()
                shouldShowOpeningOnEnter = false
                _historyViewState.value = HistoryViewState.Visible
                markAllHistorySessionsAsRead()
                updateDisplayState()
            }
            HistoryViewState.Visible -> {
                // Visible 状态下不再自动收起
            }
        }
    }

    /** 处理 HTTP 历史拉取结果 */
    private fun handleHistoryList(data: JsonObject) {
        LogUtil.d(TAG, "HistoryList received: ${data.toString().take(1000)}")

        // 无论结果如何，取消刷新状态
        _isRefreshingHistory.value = false

        // 记录触发标志后立即重置，避免残留影响下一次拉取
        val wasAutoFetch = isAutoFetchHistory
        // The flags are cleared before any parsing, so an exception or early return cannot leave
        // them set for the next fetch.
        val wasResumeFetch = isResumeFetch
        isAutoFetchHistory = false
        isResumeFetch = false

        // 用户已下拉展开历史时，忽略后台补拉的结果
        if (wasAutoFetch && !wasResumeFetch && _historyViewState.value != HistoryViewState.Hidden) {
            LogUtil.i(TAG, "handleHistoryList: user already pulled, skip auto-fetch result")
            return
        }

        try {
            val newSessions = parseHistoryListData(data)
            val serverMessageBubbles = newSessions.flatMap { it.messages }
            val localSessions = _historySessions.value

            LogUtil.i(
                TAG,
                "handleHistoryList: parsed ${newSessions.size} sessions, totalMsgs=${serverMessageBubbles.size}, " +
                    "localHistory=${localSessions.size}, isAutoFetch=$wasAutoFetch, isResume=$wasResumeFetch"
            )

            // Empty server history: a normal fetch shows the welcome area, and a resume fetch
            // changes nothing.
            if (serverMessageBubbles.isEmpty()) {
                // 续连拉取返回空列表时不改变 UI
                if (!wasResumeFetch) {
                    LogUtil.i(TAG, "handleHistoryList: empty history → show welcome area")
                    shouldShowOpeningOnEnter = true
                    _historyViewState.value = HistoryViewState.Hidden
                    updateDisplayState()
                }
                return
            }

            // Automatic results are merged below; a non-empty, non-resume result also removes the
            // opening cards.
            if (wasAutoFetch) {
                // 拉取到服务端有效数据（非空）且非续连时，移除开场入口卡片和决策收据
                if (!wasResumeFetch) {
                    _openingReviewCard.value = null
                    _openingDecisionReceipt.value = null
                }
                handleAutoFetchResult(newSessions, localSessions, isResume = wasResumeFetch)
                return
            }

        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to parse HistoryList", e)
        }
    }

    /** 后台补拉结果处理 */
    private fun handleAutoFetchResult(
        serverSessions: List<ChatSession>,
        localSessions: List<ChatSession>,
        isResume: Boolean = false,
    ) {
        // With visible live messages, a resume result or a restored session sends the result into
        // the live-message merge instead of the history list.
        val hasUserMessages = _conversationState.value.messages.any { it.visibility }

        // 续连或恢复了生成中的会话，且当前有可见消息：走 resume fetch 拼接逻辑
        if ((isResume || restoredGeneratingSession) && hasUserMessages) {
            // 清除标志，避免影响后续正常补拉
            restoredGeneratingSession = false
            // The restored flag is cleared first, so later automatic fetches take the normal path.
            handleResumeFetchWithMessages(serverSessions)
            return
        }

        // 重新匹配本地消息与服务器消息位置
        if (localSessions.isEmpty()) {
            // 无本地历史 → 将全部服务器历史作为可见消息展示
            LogUtil.i(TAG, "handleAutoFetchResult: no local history → show all server history as visible")
            // postProcessSessions marks messages as history and cleans up leftover typing and
            // thinking states before the list is shown.
            _historySessions.value = postProcessSessions(serverSessions)
            shouldShowOpeningOnEnter = false
            _historyViewState.value = HistoryViewState.Visible
            updateDisplayState()
            return
        }
        // 找到本地和服务器最后一条消息的位置
        val localMessages = localSessions
            .sortedBy { it.sessionStartTime }
            .flatMap { it.messages }
        val serverMessages = serverSessions
            .sortedBy { it.sessionStartTime }
            .flatMap { it.messages }
        val localLast6 = localMessages.takeLast(6).map { "${it.id.take(8)}(${it.role.name}/${it.type.name})" }
        val serverLast6 = serverMessages.takeLast(6).map { "${it.id.take(8)}(${it.role.name}/${it.type.name})" }
        LogUtil.i(TAG, "handleAutoFetchResult: localTotal=${localMessages.size}, thinkingCards=${localMessages.count { it.type == MessageType.AssistantThinkingCard }}, localLatest6=$localLast6")
        LogUtil.i(TAG, "handleAutoFetchResult: serverTotal=${serverMessages.size}, serverLatest6=$serverLast6")

        val latestLocalId = findLocalLatestMessageId(localSessions)
        LogUtil.i(TAG, "handleAutoFetchResult: latestLocalId=$latestLocalId")

        if (latestLocalId == null) {
            LogUtil.i(TAG, "handleAutoFetchResult: no valid local messageId → show welcome")
            // 续连时不操作 UI
            if (!isResume) {
                shouldShowOpeningOnEnter = true
                _historyViewState.value = HistoryViewState.Hidden
                updateDisplayState()
            }
            return
        }

        // 在服务器消息中找到本地最后一条消息的位置
        val matchIndex = serverMessages.indexOfFirst { it.id == latestLocalId }
        LogUtil.i(TAG, "handleAutoFetchResult: matchIndex=$matchIndex, serverTotal=${serverMessages.size}")

        // Three outcomes. If the local last id is absent from the server, server sessions go
        // before the local ones. If it is the server's last message, there is nothing new.
        // Otherwise the later server messages are appended. Example: server [a, b, c, d] with
        // local last b gives matchIndex 1, and c and d are appended to b's session.
        when {
            matchIndex < 0 -> {
                // 本地消息不在服务器返回中 → 将服务器历史合并到本地历史之前
                LogUtil.i(TAG, "handleAutoFetchResult: no match → merge ${serverMessages.size} server messages into local history")
                val mergedSessions = postProcessSessions(serverSessions)
                // Server sessions come first, then local ones, and interactive cards are kept only
                // on the latest round across both.
                _historySessions.value = stripNonLatestCards(mergedSessions + localSessions)
                ChatHistoryRepository.saveSessions(app, _historySessions.value)
                shouldShowOpeningOnEnter = false
                _historyViewState.value = HistoryViewState.Visible
                updateDisplayState()
            }
            matchIndex >= serverMessages.size - 1 -> {
                // 本地最后一条恰是服务器最后一条 → 无新消息（续连时只记日志、普通路径显示欢迎区域）
                if (!isResume) {
                    LogUtil.i(TAG, "handleAutoFetchResult: no new messages → welcome area")
                    shouldShowOpeningOnEnter = true
                    _historyViewState.value = HistoryViewState.Hidden
                    updateDisplayState()
                } else {
                    LogUtil.i(TAG, "handleAutoFetchResult: resume, no new messages")
                }
            }
            else -> {
                // 找到匹配位置，后面就是新消息
                val newMessages = serverMessages.subList(matchIndex + 1, serverMessages.size)
                LogUtil.i(TAG, "handleAutoFetchResult: found ${newMessages.size} new messages → append to matching local session")
                // 找本地中哪个 session 包含匹配 messageId，将新消息追加到该 session 末尾
                val updatedSessions = appendNewMessagesToMatchingSession(
                    localSessions, latestLocalId, newMessages
                )
                _historySessions.value = stripNonLatestCards(updatedSessions)
                ChatHistoryRepository.saveSessions(app, _historySessions.value)
                shouldShowOpeningOnEnter = false
                _historyViewState.value = HistoryViewState.Visible
                updateDisplayState()
            }
        }
    }

    /**
     * 将新的消息追加到包含 anchorId 的本地会话中
     *
     * 边界情况处理：
     * 1. 找到包含 anchorId 的最后一个会话 -> 把新消息追加过去
     * 2. 没找到 -> 追加到最后一个会话
     * 3. 本地没有会话 -> 创建一个虚拟 session 来承载
     */
    private fun appendNewMessagesToMatchingSession(
        localSessions: List<ChatSession>,
        anchorId: String,
        newMessages: List<ChatMessage>
    ): List<ChatSession> {
        // With nothing to add, the list is returned unchanged.
        if (newMessages.isEmpty()) return localSessions
        
        // 优先：在本地 ids 中已存在此 anchorId 的 session 来追加
        var targetSessionIdx = localSessions.indexOfLast { s -> s.messages.any { it.id == anchorId } }
        
        // 后备：如果没找到原始 session，回到最后一个会话
        if (targetSessionIdx < 0) {
            if (localSessions.isEmpty()) {
                // 边界情况：空会话 -> 创建一个虚拟 session
                val newVirtualSession = ChatSession(
                    contextId = currentContextId ?: "",
                    sessionStartTime = newMessages.firstOrNull()?.createdAt ?: System.currentTimeMillis(),
                    messages = newMessages.map { msg -> msg.copy(fromServer = true) }
                )
                return listOf(newVirtualSession)
            }
            targetSessionIdx = localSessions.lastIndex
        }
        
        val targetSession = localSessions[targetSessionIdx]
        
        // 跳过会话中已存在的消息，其余追加到末尾
        val existingIds = targetSession.messages.map { it.id }.toSet()
        // Messages already in the target session are skipped; the rest are marked fromServer and
        // appended, and round tags are added after any new timeline cards that have days.
        val updated = targetSession.copy(
            messages = ensureRoundTagAfterTimeline(targetSession.messages + newMessages.filter { it.id !in existingIds }.map { msg -> msg.copy(fromServer = true) })
        )
        
        return localSessions.toMutableList().also { list ->
            list[targetSessionIdx] = updated
        }
    }

    /**
     * Handle resume fetch result.
     * Logic:
     * 1. Find anchor: the last established message (non-streaming, has server ID)
     * 2. Anchor point before (trusted): use current local messages
     * 3. After anchor point (server tail): use server messages, mark as fromServer
     * 4. Compare with current state to avoid unnecessary UI updates
     */
    private fun handleResumeFetchWithMessages(serverSessions: List<ChatSession>) {
        val serverMessages = serverSessions
            .sortedBy { it.sessionStartTime }
            .flatMap { it.messages }
        
        val currentMessages = _conversationState.value.messages

        LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: currentMsgCount=${currentMessages.size}, serverMsgCount=${serverMessages.size}")

        // Debug: print last four messages
        val localLast4 = currentMessages.takeLast(4).map { "${it.id.take(8)}(${it.role.name}/${it.type.name})" }
        LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: currentLatest4=$localLast4")
        val serverLast4 = serverMessages.takeLast(4).map { "${it.id.take(8)}(${it.role.name}/${it.type.name})" }
        LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: serverLatest4=$serverLast4")

        // 1. Find anchor point
        val anchorIndex = currentMessages.indexOfLast { isEstablishedMessage(it) }
        // The anchor is the last live message the server should know: it has a server id and is
        // not a placeholder, stop tip, thinking card, round tag or skeleton.
        val anchorId = currentMessages.getOrNull(anchorIndex)?.id

        val merged: List<ChatMessage> = if (anchorId != null) {
            val serverAnchorIdx = serverMessages.indexOfFirst { it.id == anchorId }
            // If the server does not list the anchor, local state stays as it is and the socket is
            // left to deliver the rest.
            if (serverAnchorIdx < 0) {
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: anchor=${anchorId.take(8)} not found in server → wait WS")
                return
            }

            // Check if server has assistant response after anchor
            val serverTail = serverMessages.subList(serverAnchorIdx, serverMessages.size)
            // drop(1) skips the anchor itself, so only assistant messages after it count.
            val hasAssistantResponseAfterAnchor = serverTail.drop(1).any { it.role == MessageRole.Assistant }
            val isGenerating = _conversationState.value.generatingMessageId != null || isInThinkingFlow

            // While generating, or while local still has an empty Sending TimelineCard placeholder,
            // don't replace the tail unless the server already has an assistant response after the anchor.
            val localHasEmptyTimelineCard = currentMessages.any {
                it.type == MessageType.AssistantTimelineCard &&
                        it.status == MessageStatus.Sending &&
                        it.timelineCard?.days?.isEmpty() == true
            }
            if ((isGenerating || localHasEmptyTimelineCard) && !hasAssistantResponseAfterAnchor) {
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: generating but server has no assistant response after anchor → keep local, wait WS")
                return
            }
            
            // The anchor is left out here because serverTail starts with it. Example: live [u1,
            // a1, u2, typing] with anchor a1 at index 1, and server [u1, a1, u2', a2], give [u1] +
            // [a1, u2', a2].
            val trusted = currentMessages.subList(0, anchorIndex)
            // KEEP local ThinkingCard messages from the anchor on
            val localTail = currentMessages.subList(anchorIndex, currentMessages.size)
            // Only thinking cards survive from the local tail. They are placed right after the
            // last user message and stay marked as local.
            val localStreamingMsgs = localTail.filter { it.type == MessageType.AssistantThinkingCard }
            val markedServerTail = serverTail.map { it.copy(fromServer = true) }
            val result = trusted + markedServerTail
            
            if (localStreamingMsgs.isNotEmpty()) {
                // Put the kept ThinkingCards right after the last user message
                val lastUserIdx = result.indexOfLast { it.role == MessageRole.User }
                val insertPos = if (lastUserIdx >= 0) lastUserIdx + 1 else result.size
                val mutable = result.toMutableList()
                mutable.addAll(insertPos, localStreamingMsgs.map { it.copy(fromServer = false) })
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: anchor=${anchorId.take(8)} matched, trusted=${trusted.size}, serverTail=${serverTail.size}, preserved ${localStreamingMsgs.size} ThinkingCards at $insertPos")
                mutable
            } else {
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: anchor=${anchorId.take(8)} matched at $serverAnchorIdx, trusted=${trusted.size}, serverTail=${serverTail.size}")
                result
            }
        } else if (serverMessages.isNotEmpty()) {
            // No anchor: try content matching
            val lastLocalUserMsg = currentMessages.lastOrNull { it.role == MessageRole.User }
            val userMsgIdx = if (lastLocalUserMsg != null) {
                // Matched by equal text, taking the last server user message with that text.
                serverMessages.indexOfLast { it.role == MessageRole.User && it.text == lastLocalUserMsg.text }
            } else -1

            if (userMsgIdx >= 0) {
                val serverAfterUser = serverMessages.subList(userMsgIdx + 1, serverMessages.size)
                if (serverAfterUser.isEmpty()) {
                    LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: no anchor, content-matched user but no assistant response → keep local")
                    return
                }
                
                // KEEP all local ThinkingCard messages
                val localStreamingMsgs = currentMessages.filter {
                    it.type == MessageType.AssistantThinkingCard
                }
                
                // Build merged: matched server user message + local ThinkingCards + server messages after it
                val localUserOnly = listOf(serverMessages[userMsgIdx].copy(fromServer = true))
                // Local ThinkingCard messages (keep them to continue rendering)
                val localThinking = localStreamingMsgs.map { it.copy(fromServer = false) }
                // The result keeps only the matched user message and what follows it; local
                // messages before it are not kept.
                val mergedList = localUserOnly + localThinking + serverAfterUser.map { it.copy(fromServer = true) }
                
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: no anchor, content-matched → keep ${localThinking.size} ThinkingCards, append ${serverAfterUser.size} server msgs")
                mergedList
            } else {
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: no anchor, no content match, using server full (${serverMessages.size})")
                serverMessages.map { it.copy(fromServer = true) }
            }
        } else {
            LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: no anchor & server empty → skip")
            return
        }

        // 2. Compare and update
        if (merged.size == currentMessages.size) {
            // If id, text, type and status are equal everywhere, the merge would change nothing
            // visible, so the update and save are skipped.
            val isSame = merged.zip(currentMessages).all { (m, c) ->
                m.id == c.id && m.text == c.text && m.type == c.type && m.status == c.status
            }
            if (isSame) {
                LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: merged equals current, skip update")
                return
            }
        }

        // 3. Stop any currently active generation before merging
        if (_conversationState.value.generatingMessageId != null) {
            LogUtil.i("ChatViewModel", "handleResumeFetchWithMessages: stopping active generation before merging")
            // The live stream is stopped as if by the user, so its late events are ignored after
            // the merge.
            isGenerationStopped = true
            stopTypewriter()
            markTimelineCardStopped()
            finalizeTypingMessages()
            isInThinkingFlow = false
            currentUserMessageId = null
        }

        _conversationState.update {
            // Thinking cards are completed when a filled timeline exists, then cards before the
            // last user message are cleared.
            val finalMessages = stripAnsweredCards(markThinkingCompleteIfTimelinePopulated(merged))
            it.copy(
                messages = finalMessages,
                generatingMessageId = null,
                composerState = ComposerState.Idle
            )
        }
        // Add round tag for the merged messages
        appendRoundTagIfNeeded()
        saveCurrentSession()
    }

    /**
     * Mark AssistantThinkingCard messages as complete when a TimelineCard
     * already has populated days.
     */
    private fun markThinkingCompleteIfTimelinePopulated(messages: List<ChatMessage>): List<ChatMessage> {
        if (messages.isEmpty()) return messages

        // A timeline card exists with populated days
        val hasPopulatedTimeline = messages.any {
            it.type == MessageType.AssistantTimelineCard &&
            it.timelineCard?.days?.isNotEmpty() == true
        }
        // Without a timeline that has days, nothing changes. With one, every incomplete thinking
        // card anywhere in the list is marked complete and given the short title.
        if (!hasPopulatedTimeline) return messages

        return messages.map {
            if (it.type == MessageType.AssistantThinkingCard && it.thinkingCard?.isTimelineComplete == false) {
                it.copy(thinkingCard = it.thinkingCard?.copy(
                    isTimelineComplete = true,
                    title = str(R.string.chat_task_analysis_phase_short)
                ))
            } else it
        }
    }

    /**
     * Check if a message is an "established" anchor point
     * (not streaming placeholder, has server ID, not interrupted state)
     */
    private fun isEstablishedMessage(msg: ChatMessage): Boolean {
        // Local ids start with "msg_", and a blank id cannot be matched; neither can anchor a
        // merge.
        if (msg.id.isBlank() || msg.id.startsWith("msg_")) return false
        if (msg.type == MessageType.AssistantTyping) return false
        if (msg.type == MessageType.AssistantThinkingCard) return false
        if (msg.type == MessageType.AssistantRoundTagCard) return false
        if (msg.type == MessageType.SystemTip) return false
        // A failed bubble carrying the stopped text is a local marker, not a server message.
        if (msg.text == str(R.string.chat_assistant_stopped) && msg.status == MessageStatus.Failed) return false
        // Sending + empty AssistantTimelineCard = still in flight
        if (msg.type == MessageType.AssistantTimelineCard
            && msg.status == MessageStatus.Sending
            && msg.timelineCard?.days?.isEmpty() == true) return false
        return true
    }

    /**
     * 历史会话加载后的后处理：
     * 1. 按 createdAt 升序排列会话
     * 2. 过滤 visibility=false 的消息，其余消息标记为历史消息
     * 3. 孤立的 AssistantTyping → 转为失败提示文字或正常回复
     * 4. roundTagCard.history = true 标记为历史轮次
     * 5. 未结束的 thinkingCard → 更新为 END
     * 6. 在连续两个 User 消息之间补本地「回答已停止」失败气泡，并在时间轴卡后补轮次标签卡
     * 7. 过滤空会话，并处理非最近一轮的可交互卡片
     */
    private fun postProcessSessions(sessions: List<ChatSession>): List<ChatSession> {
        // 先按 createdAt 升序排列
        val sorted = sessions.sortedBy { it.sessionStartTime }
        // Messages are processed one by one; then stop tips and round tags are added, empty
        // sessions are dropped, and interactive cards are kept only on the latest round.
        val processed = sorted.map { session ->
            val postProcessed = session.messages
                .mapNotNull { msg ->
                    // 仅显示 visibility=true 的消息
                    if (!msg.visibility) return@mapNotNull null
                    var m: ChatMessage = msg.copy(isHistory = true)
                    // 恢复后仍为 AssistantTyping 的消息统一改为 AssistantText
                    if (m.type == MessageType.AssistantTyping) {
                        m = if (m.text.isEmpty()) {
                            // 没有文本，说明是孤立的 typing 占位，降级为失败提示
                            m.copy(
                                type = MessageType.AssistantText,
                                text = str(R.string.chat_assistant_stopped),
                                status = MessageStatus.Failed
                            )
                        } else {
                            // 有文本但仍是 typing 类型，直接标记为正常回复
                            m.copy(
                                type = MessageType.AssistantText,
                                status = MessageStatus.Sent
                            )
                        }
                    }
                    // Any remaining Sending status becomes Sent, so a skeleton in history no
                    // longer counts as in flight.
                    if (m.status == MessageStatus.Sending) {
                        m = m.copy(status = MessageStatus.Sent)
                    }
                    // 标记 roundTagCard 为历史轮次
                    if (m.roundTagCard != null) {
                        m = m.copy(roundTagCard = m.roundTagCard!!.copy(isHistory = true))
                    }
                    // 未结束的思考卡片统一标记为结束
                    if (m.type == MessageType.AssistantThinkingCard && m.thinkingCard != null) {
                        val tc = m.thinkingCard!!
                        if (tc.status != com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus.End
                            || !tc.isTimelineComplete) {
                            m = m.copy(
                                thinkingCard = tc.copy(
                                    status = com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus.End,
                                    isTimelineComplete = true
                                )
                            )
                        }
                    }
                    m
                }
            session.copy(messages = ensureRoundTagAfterTimeline(insertStoppedTipsBetweenConsecutiveUserMessages(postProcessed)))
        }.filter { it.messages.isNotEmpty() }
        return stripNonLatestCards(processed)
    }

    /**
     * 截图恢复时，只有最近一条 AssistantDecisionCard 和最近一条未确认的 InfoConfirmCard 保留可交互状态；
     * 其余旧的决策卡片被移除，其余未确认的补全卡片置为 confirmed=true。
     *
     * 判断标准：该卡片之后再无用户发言时，才视为「最近轮次」。
     */
    private fun stripNonLatestCards(sessions: List<ChatSession>): List<ChatSession> {
        // 合并全部 session 消息，用于跨 session 判断卡片位置
        val allMessages = sessions.flatMap { it.messages }

        // Positions are taken over all sessions joined together, so "latest" means latest across
        // the whole history, not per session.
        val lastDecisionIndex = allMessages.indexOfLast { it.decisionCard != null }
        val lastInfoConfirmIndex = allMessages.indexOfLast { it.infoConfirmCard != null && !it.infoConfirmCard!!.isConfirmed }

        if (lastDecisionIndex < 0 && lastInfoConfirmIndex < 0) return sessions

        // 若该卡片之后还有用户发言，说明用户已主动推进，
        // 该轮决策被「放弃」，不保留可交互状态。
        val anyUserAfterDecision = if (lastDecisionIndex >= 0) {
            // Any user message after the card, even in a later session, makes it stale. Example:
            // [A(decision), U] loses the card; [U, A(decision)] keeps it.
            allMessages.subList(lastDecisionIndex + 1, allMessages.size).any { it.role == MessageRole.User }
        } else false
        val anyUserAfterInfoConfirm = if (lastInfoConfirmIndex >= 0) {
            allMessages.subList(lastInfoConfirmIndex + 1, allMessages.size).any { it.role == MessageRole.User }
        } else false

        // 只有「确实是最近一轮且用户未后续发言」才保留可交互状态
        val keepDecisionMsgId = if (lastDecisionIndex >= 0 && !anyUserAfterDecision) allMessages[lastDecisionIndex].id else null
        val keepInfoConfirmMsgId = if (lastInfoConfirmIndex >= 0 && !anyUserAfterInfoConfirm) allMessages[lastInfoConfirmIndex].id else null

        return sessions.map { session ->
            session.copy(messages = session.messages.map { msg ->
                var m = msg
                if (m.decisionCard != null && m.id != keepDecisionMsgId) {
                    m = m.copy(decisionCard = null)
                }
                if (m.infoConfirmCard != null && !m.infoConfirmCard!!.isConfirmed && m.id != keepInfoConfirmMsgId) {
                    m = m.copy(infoConfirmCard = m.infoConfirmCard!!.copy(isConfirmed = true))
                }
                m
            })
        }
    }

    /**
     * 确保带每日行程的 AssistantTimelineCard 后紧跟 AssistantRoundTagCard：
     * 若某条 timeline 卡后紧跟的不是 round_tag_card，则补一条。
     */
    private fun ensureRoundTagAfterTimeline(messages: List<ChatMessage>): List<ChatMessage> {
        // Each timeline card with days is followed by exactly one round tag: one is added unless
        // the next message already is a tag, and empty timelines get none. Example: [T(days), U]
        // becomes [T, tag, U]; [T, tag] stays as it is.
        val out = mutableListOf<ChatMessage>()
        for (i in messages.indices) {
            val m = messages[i]
            out.add(m)
            if (m.type != MessageType.AssistantTimelineCard) continue
            val days = m.timelineCard?.days
            if (days.isNullOrEmpty()) continue
            val next = messages.getOrNull(i + 1)
            if (next?.type == MessageType.AssistantRoundTagCard) continue
            // The tag copies the card's history flag and accept state. Only the "Expanded" command
            // is carried over; any other value becomes null.
            out.add(
                ChatMessage(
                    role = MessageRole.Assistant,
                    type = MessageType.AssistantRoundTagCard,
                    status = MessageStatus.Sent,
                    isHistory = m.isHistory,
                    roundTagCard = RoundTagCardData(
                        isHistory = m.isHistory,
                        isAccept = m.timelineCard!!.isAccept,
                        // A plan that was replanned (expanded) offers no accept tag again.
                        systemCallCmd = m.timelineCard.systemCallCmd?.takeIf { it == "Expanded" }
                    )
                )
            )
        }
        return out
    }

    /**
     * Returns the newest id the server should know. Scanning from the end, it skips local "msg_"
     * ids, blank ids, thinking cards, round tags, system tips, and failed messages whose text is
     * the literal 已停止回答.
     */
    private fun findLocalLatestMessageId(sessions: List<ChatSession>): String? {
        // 先按 createdAt 升序排列，再展开全部消息
        val sortedSessions = sessions.sortedBy { it.sessionStartTime }
        val all = sortedSessions.flatMap { it.messages }

        // 从末尾查找真实服务器 id（非 msg_ 前缀）
        for (i in all.indices.reversed()) {
            val m = all[i]
            val id = m.id
            if ((m.text != "已停止回答" || m.status != MessageStatus.Failed)
                && !id.startsWith("msg_")
                && id.isNotBlank()
                && m.type != MessageType.AssistantThinkingCard
                && m.type != MessageType.AssistantRoundTagCard
                && m.type != MessageType.SystemTip
            ) {
                return id
            }
        }
        return null
    }

    /**
     * Accepts a flat object with contextId and newest-first messages, a "list" of sessions, or
     * that list nested under "data". Each list entry may also be a single message. Sessions whose
     * messages all fail to parse are dropped.
     */
    private fun parseHistoryListData(data: JsonObject): List<ChatSession> {
        val sessions = mutableListOf<ChatSession>()
        // 服务器返回扁平格式：{ "contextId": "...", "messages": [...] }（单个会话，倒序）
        val flatMessages = data.getAsJsonArray("messages")
        if (flatMessages != null && flatMessages.size() > 0) {
            val ctxId = data.get("contextId")?.asString ?: ""
            LogUtil.d(TAG, "parseHistoryListData: flat format, ${flatMessages.size()} raw messages, contextId=$ctxId")
            // 服务器返回倒序（最新在前），需反转为正序（最旧在前）
            val chatMessages = parseHistoryMessages(flatMessages).reversed()
            LogUtil.d(TAG, "parseHistoryListData: parsed ${chatMessages.size} messages (from ${flatMessages.size()} raw)")
            if (chatMessages.isNotEmpty()) {
                val sessionCreatedAt = chatMessages.firstOrNull()?.createdAt ?: 0L
                sessions.add(ChatSession(contextId = ctxId, sessionStartTime = sessionCreatedAt, messages = chatMessages))
            }
            return sessions
        }
        // 服务器返回：data.list[] 或 data.data.list[]
        val list = data.getAsJsonArray("list")
            ?: data.getAsJsonObject("data")?.getAsJsonArray("list")
            ?: return sessions
        for (i in 0 until list.size()) {
            val obj = list[i].asJsonObject ?: continue
            val ctxId = obj.get("contextId")?.asString ?: ""
            // 服务端返回格式：{ "contextId": "...", "messages": [...] }
            val messagesArray = obj.getAsJsonArray("messages")
            if (messagesArray != null && messagesArray.size() > 0) {
                // List entries are not reversed; their messages keep the order given.
                val chatMessages = parseHistoryMessages(messagesArray)
                if (chatMessages.isNotEmpty()) {
                    val sessionCreatedAt = chatMessages.firstOrNull()?.createdAt ?: 0L
                    sessions.add(ChatSession(
                        contextId = ctxId,
                        sessionStartTime = sessionCreatedAt,
                        messages = chatMessages
                    ))
                }
            } else {
                // 兼容：单条消息格式
                val msg = parseSingleHistoryMessage(obj)
                if (msg != null) {
                    sessions.add(
                        ChatSession(
                            contextId = ctxId,
                            sessionStartTime = msg.createdAt,
                            messages = listOf(msg)
                        )
                    )
                }
            }
        }
        return sessions
    }

    private fun parseHistoryMessages(array: JsonArray): List<ChatMessage> {
        // Each element must be an object; one that is not throws out of the whole parse, into the
        // caller's catch.
        val raw = array.mapNotNull { elem ->
            val msgObj = elem.asJsonObject
            parseSingleHistoryMessage(msgObj)
        }
        return insertStoppedTipsBetweenConsecutiveUserMessages(raw)
    }

    /**
     * 在连续两条用户消息之间补一条「回答已停止」失败气泡。
     */
    private fun insertStoppedTipsBetweenConsecutiveUserMessages(messages: List<ChatMessage>): List<ChatMessage> {
        // Example: [U, U, A] becomes [U, stopped, U, A]. Lists with fewer than two messages are
        // returned as they are.
        if (messages.size < 2) return messages
        val result = mutableListOf<ChatMessage>()
        for (i in messages.indices) {
            result.add(messages[i])
            if (i < messages.lastIndex &&
                messages[i].role == MessageRole.User &&
                messages[i + 1].role == MessageRole.User
            ) {
                result.add(
                    ChatMessage(
                        role = MessageRole.Assistant,
                        type = MessageType.AssistantText,
                        text = str(R.string.chat_assistant_stopped),
                        status = MessageStatus.Failed,
                        isHistory = true
                    )
                )
            }
        }
        return result
    }

    /**
     * Parse a single message object from the history API.
     */
    private fun parseSingleHistoryMessage(obj: JsonObject): ChatMessage? {
        try {
        // A missing role drops the message. "user" and "system", in any letter case, map to their
        // roles; every other role becomes Assistant.
        val roleStr = obj.get("role")?.asString ?: return null
        val role = when (roleStr.lowercase()) {
            "user" -> MessageRole.User
            "system" -> MessageRole.System
            else -> MessageRole.Assistant
        }

        // Parse text from contentParts or direct fields
        val contentParts = obj.get("contentParts")?.takeIf { it.isJsonArray }?.asJsonArray
        // Text parts are joined with no separator; without parts, "text" and then "content" are
        // used.
        val text = if (contentParts != null && contentParts.size() > 0) {
            contentParts.mapNotNull { part ->
                val p = part.asJsonObject
                if (p.get("type")?.asString == "text") p.get("text")?.asString else null
            }.joinToString("")
        } else {
            obj.get("text")?.asString ?: obj.get("content")?.asString ?: ""
        }

        // Parse image attachments
        val attachments = contentParts?.mapNotNull { part ->
            val p = part.asJsonObject
            if (p.get("type")?.asString == "image") {
                val imageObj = p.get("image")?.takeIf { it.isJsonObject }?.asJsonObject
                val url = imageObj?.get("url")?.asString
                if (!url.isNullOrEmpty()) {
                    ChatAttachment(
                        type = AttachmentType.Image,
                        remoteUrl = url,
                        uploadStatus = UploadStatus.Success
                    )
                } else null
            } else null
        } ?: emptyList()

        // Parse timestamp
        val createdAt = parseTimestamp(obj.get("createdAt"))
            ?: parseTimestamp(obj.get("created_at"))
            ?: parseTimestamp(obj.get("timestamp"))
            ?: System.currentTimeMillis()

        // Check visibility
        val visibility = obj.get("visibility")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
        // Hidden messages are dropped here; a visibility that is not a primitive counts as
        // visible.
        if (!visibility) return null

        // Check isSeen
        val isSeenValue = obj.get("isSeen")?.let {
            it.isJsonPrimitive && it.asBoolean
        } ?: false

        // Tries "id", then "messageId", then a random UUID. A message with neither field gets a
        // new id on each fetch, so it never matches a local id.
        val messageId = obj.get("id")?.asString
            ?: obj.get("messageId")?.asString
            ?: UUID.randomUUID().toString()

        val metadataObj = obj.get("metadata")?.takeIf { it.isJsonObject }?.asJsonObject
        val dataObj = metadataObj?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        val cardType = metadataObj?.get("cardType")?.asInt
            ?: dataObj?.get("cardType")?.asInt
        // Card data is metadata.data, or the metadata itself when data is absent.
        val cardData = if (cardType != null) dataObj ?: metadataObj else null

        // User message
        if (role == MessageRole.User) {
            // User messages ignore any card metadata.
            val msgType = if (attachments.isNotEmpty()) MessageType.UserImageText else MessageType.UserText
            return ChatMessage(
                id = messageId,
                role = role,
                type = msgType,
                text = text,
                attachments = attachments,
                createdAt = createdAt,
                status = MessageStatus.Sent,
                isHistory = true,
                visibility = visibility,
                isSeen = isSeenValue
            )
        }

        // Assistant message - check for cards
        when (cardType) {
            // Type 2 becomes a timeline card without a seriesStartDate; days, tasks and rewards
            // parse as in handleTimelineCard.
            2 -> {
                val title = cardData?.get("title").asStringOrEmpty()
                val goal = cardData?.get("goal").asStringOrEmpty()
                val phaseId = cardData?.get("phaseId").asStringOrEmpty()
                val daysArray = cardData?.getAsJsonArray("days")
                val days = daysArray?.mapNotNull { dayEl ->
                    try {
                        val dayObj = dayEl.asJsonObject
                        val dayNum = dayObj.get("day").asIntOrNull() ?: return@mapNotNull null
                        val dayTitle = dayObj.get("title").asStringOrEmpty()
                        val tasksArray = dayObj.getAsJsonArray("tasks")
                        val tasks = tasksArray?.mapNotNull { taskEl ->
                            try {
                                val taskObj = taskEl.asJsonObject
                                val rewardsArray = taskObj.getAsJsonArray("rewards")
                                val rewards = rewardsArray?.mapNotNull { rewardEl ->
                                    val reward = rewardEl.asJsonObject
                                    val amount = reward.get("amount").asIntOrZero()
                                    val rewardType = reward.get("rewardType").asStringOrEmpty()
                                        .ifEmpty { reward.get("type").asStringOrEmpty() }
                                    TimelineReward(amount, rewardType)
                                } ?: emptyList()
                                TimelineTaskItem(
                                    taskId = taskObj.get("taskId").asLongOrZero(),
                                    desc = taskObj.get("desc").asStringOrEmpty(),
                                    benefits = taskObj.get("benefits").asStringOrEmpty(),
                                    status = taskObj.get("status").asStringOrEmpty(),
                                    rewards = rewards,
                                    estimatedTime = taskObj.get("estimatedDuration").asStringOrEmpty()
                                )
                            } catch (_: Exception) { null }
                        } ?: emptyList()
                        TimelineDayData(dayNum, dayTitle, tasks)
                    } catch (_: Exception) { null }
                } ?: emptyList()
                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantTimelineCard,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    timelineCard = TimelineCardData(title, goal, phaseId, days = days),
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            // Type 10 is kept as assistant text that carries a decision card; the free-text option
            // is added only when there were items.
            10 -> {
                val isMultiSelect = cardData?.get("isMultiple")?.asBoolean ?: false
                val items = cardData?.getAsJsonArray("items")?.mapNotNull { el ->
                    try {
                        val obj = el.asJsonObject
                        DecisionOption(obj.get("label")?.asString ?: "", obj.get("content")?.asString ?: "")
                    } catch (_: Exception) { null }
                } ?: emptyList()

                val decisionCardData = if (items.isNotEmpty()) {
                    DecisionCardData(
                        options = items + DecisionOption("其他（自行填写）", ""),
                        multiSelect = isMultiSelect
                    )
                } else null

                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantText,
                    text = text,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    decisionCard = decisionCardData,
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            // Type 12 becomes a decision receipt holding the message text.
            12 -> {
                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantDecisionReceiptCard,
                    text = text,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            // Type 9 becomes a strategy plan card; decisions without a plan are dropped and a
            // missing id becomes 0.
            9 -> {
                val question = cardData?.get("question")?.asString ?: ""
                val items = cardData?.getAsJsonArray("decisions")?.mapNotNull { el ->
                    try {
                        val obj = el.asJsonObject
                        val planText = obj.get("plan")?.asString
                        if (planText.isNullOrBlank()) return@mapNotNull null
                        StrategyPlanItem(
                            id = obj.get("id")?.asInt ?: 0,
                            title = planText,
                            content = obj.get("content")?.asString ?: "",
                            isBookmarked = obj.get("isFavorite")?.asBoolean ?: false
                        )
                    } catch (_: Exception) { null }
                } ?: emptyList()

                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantStrategyPlanCard,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    strategyPlanCard = StrategyPlanCardData(
                        title = question,
                        items = items
                    ),
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            // Type 11 restores only the items; the rest of InfoConfirmCardData keeps its defaults.
            11 -> {
                val items = cardData?.getAsJsonArray("items")?.mapNotNull { el ->
                    try {
                        val obj = el.asJsonObject
                        InfoConfirmItem(obj.get("label")?.asString ?: "", obj.get("value")?.asString ?: "")
                    } catch (_: Exception) { null }
                } ?: emptyList()

                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantInfoConfirmCard,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    infoConfirmCard = InfoConfirmCardData(
                        items = items
                    ),
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            // Type 5 becomes an ended, collapsed thinking card; its content falls back to the
            // message text, and a missing duration is 0.
            5 -> {
                val content = cardData?.get("content")?.asString ?: text
                val title = cardData?.get("title")?.asString ?: str(R.string.chat_task_analyzing_progress)
                val durationSeconds = cardData?.get("durationSeconds")?.asInt ?: 0
                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantThinkingCard,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    thinkingCard = ThinkingCardData(
                        status = ThinkingCardStatus.End,
                        title = title,
                        content = content,
                        durationSeconds = durationSeconds,
                        isCollapsed = true
                    ),
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            // Type 8 builds the same review card as handleReviewCard, from the nested reviewCard
            // object.
            8 -> {
                val reviewCard = cardData?.getAsJsonObject("reviewCard")
                val reviewContent = reviewCard?.get("content")?.asString ?: ""
                val createdAtIso = reviewCard?.get("createdAt")?.asString ?: ""
                val completionPercent = reviewCard?.get("yesterdayTaskCompletionPercent")?.asInt ?: 0
                val parsedSubtitle = formatStatsCutoffSubtitle(createdAtIso)
                val summary = buildYesterdayReviewSummary(completionPercent)
                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantReviewCard,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    reviewCard = ReviewCardData(
                        title = str(R.string.chat_yesterday_review_title),
                        subtitle = parsedSubtitle,
                        completionLabel = str(R.string.chat_review_completion_label),
                        completionRate = completionPercent / 100f,
                        summary = summary,
                        actionLabel = str(R.string.chat_review_expand_report),
                        collapseLabel = str(R.string.chat_review_collapse_report),
                        content = reviewContent
                    ),
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            // Type 13 becomes a solution card. If that fails to parse, the message falls back to
            // plain text and is dropped when blank.
            13 -> {
                val solutionData = parseSolutionRecommendCardData(cardData)
                if (solutionData != null) {
                    return ChatMessage(
                        id = messageId,
                        role = role,
                        type = MessageType.AssistantSolutionRecommendCard,
                        text = "",
                        createdAt = createdAt,
                        status = MessageStatus.Sent,
                        isHistory = true,
                        solutionRecommendCard = solutionData,
                        visibility = visibility,
                        isSeen = isSeenValue
                    )
                }
                if (role == MessageRole.Assistant && text.isBlank()) return null
                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantText,
                    text = text,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            else -> {
                // Regular text message
                if (role == MessageRole.Assistant && text.isBlank() && cardType == null) return null
                // A blank assistant message is dropped only when it has no card type; a card type
                // not handled above keeps the message as text, even when blank.
                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantText,
                    text = text,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
        }
        } catch (e: Exception) {
            LogUtil.w("ChatViewModel", "Failed to parse history message: ${e.message}, obj=${obj.toString().take(200)}")
            return null
        }
    }
    
    /**
     * Parses various timestamp formats from API response
     * Supports: numeric values, LocalDateTime strings and numeric strings
     */
    private fun parseTimestamp(element: JsonElement?): Long? {
        // Numbers pass through unchanged, in whatever unit the server used. ISO local date-time
        // strings are read in the device time zone, and numeric strings parse as Long. Anything
        // else gives null, so the caller can try the next field.
        if (element == null || element.isJsonNull) return null
        
        return try {
            when {
                element.isJsonPrimitive -> {
                    val primitive = element.asJsonPrimitive
                    when {
                        primitive.isNumber -> {
                            // Numeric timestamp
                            primitive.asLong
                        }
                        primitive.isString -> {
                            val str = primitive.asString
                            // Try parsing as LocalDateTime string
                            try {
                                val localDateTime = LocalDateTime.parse(str)
                                localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                            } catch (e: Exception) {
                                // Try parsing as numeric string
                                str.toLongOrNull() ?: null
                            }
                        }
                        else -> null
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun updateCurrentSessionLabel() {
        // Formatted in the device's time zone, for example "09:05" for a start at 9:05.
        val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(sessionStartTime))
        _currentSessionLabel.value = str(R.string.chat_session_ai_generated, timeStr)
    }

    /**
     * Loads guide actions once at start. Each action's label comes from the server item's prompt
     * field. An empty or failed result leaves the list and the guide area unchanged.
     */
    private fun loadGuideTypes() {
        viewModelScope.launch {
            try {
                val response = guideTypesApi.getGuideTypes()
                if (response.isSuccess) {
                    response.data?.let { types ->
                        if (types.isNotEmpty()) {
                            val actions = types.map { item ->
                                GuideAction(
                                    type = item.type,
                                    mode = item.mode,
                                    label = item.prompt
                                )
                            }
                            _guideActions.value = actions
                            
                            // Guide loaded successfully, update display state
                            _displayState.update {
                                it.copy(
                                    showGuideAction = true
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.e("ChatViewModel", "Failed to load guide types: ${e.message}", e)
            }
        }
    }

    // ────────────────────────────────────────────────────────
    //  Message Favorite
    // ────────────────────────────────────────────────────────
    fun favoriteMessage(content: String) {
        // On success sets the source "CONTENT_MARK" and shows the success prompt; any failure or
        // exception sets the error flag.
        viewModelScope.launch {
            try {
                val response = chatFavoriteApi.addFavorite(ChatFavoriteRequest(content))
                if (response.isSuccess) {
                    _favoriteSuccessSourceType.value = "CONTENT_MARK"
                    _showFavoriteSuccess.value = true
                } else {
                    _favoriteError.value = true
                }
            } catch (e: Exception) {
                LogUtil.e("ChatViewModel", "Failed to favorite message: ${e.message}", e)
                _favoriteError.value = true
            }
        }
    }

    // ────────────────────────────────────────────────────────
    //  Strategy Plan Item Favorite
    // ────────────────────────────────────────────────────────
    /**
     * Toggles the favorite state of a single strategy plan item (one tappable strategy card).
     * A bookmarked item is unfavorited, otherwise the item is favorited.
     * On success, updates that card's bookmarked state in local state so the UI can switch
     * the unsaved/saved state.
     *
     * @param message   The message containing the strategy plan card
     * @param itemIndex Index of the strategy item within the card
     */
    fun favoriteStrategyPlanItem(message: ChatMessage, itemIndex: Int) {
        // itemIndex refers to resolvedItems(), the list of items the card shows.
        val card = message.strategyPlanCard ?: return
        val allItems = card.resolvedItems()
        val item = allItems.getOrNull(itemIndex) ?: return
        Log.d(
            "StrategyFavorite",
            "favoriteStrategyPlanItem: messageId=${message.id} itemIndex=$itemIndex id=${item.id} isBookmarked=${item.isBookmarked} title=${item.title}"
        )
        if (item.id == 0) {
            Log.d("StrategyFavorite", "favoriteStrategyPlanItem: skip – id=0")
            return
        }
        // A bookmarked item is unfavorited through the favorites API, and the change is broadcast.
        // Otherwise it is favorited and the success prompt opens. Both paths update the item at
        // this index in live and history messages and save both stores.
        if (item.isBookmarked) {
            viewModelScope.launch {
                try {
                    val response = userFavoritesApi.deleteDecisionCardFavorite(item.id.toLong())
                    if (response.isSuccess) {
                        updateStrategyCardStateByMessageId(message.id, itemIndex, false)
                        // The broadcast also reaches observeDecisionCardFavoriteEvents in this
                        // class, which finds the item already updated and changes nothing.
                        DecisionCardFavoriteEventBus.emit(item.id.toLong(), false)
                        showShortToast(str(R.string.favorites_cancel_favorite_success))
                    } else {
                        showShortToast(str(R.string.favorites_unfavorite_failed))
                    }
                } catch (e: Exception) {
                    LogUtil.e("ChatViewModel", "Failed to unfavorite strategy plan item: ${e.message}", e)
                    showShortToast(str(R.string.favorites_unfavorite_failed))
                }
            }
        } else {
            viewModelScope.launch {
                try {
                    val response = chatFavoriteApi.favoriteDecisionCard(item.id)
                    if (response.isSuccess) {
                        ChatTrackingHelper.trackFavoriteDecision(message, item)
                        ChatTrackingHelper.trackDecisionStrategySave(item.content)
                        updateStrategyCardStateByMessageId(message.id, itemIndex, true)
                        _favoriteSuccessSourceType.value = "DECISION_CARD"
                        _showFavoriteSuccess.value = true
                    } else {
                        _favoriteError.value = true
                    }
                } catch (e: Exception) {
                    LogUtil.e("ChatViewModel", "Failed to favorite strategy plan item: ${e.message}", e)
                    _favoriteError.value = true
                }
            }
        }
    }

    /**
     * Applies favorite changes made elsewhere to every strategy item with that card id in the live
     * conversation; history and storage are not touched here.
     */
    private fun observeDecisionCardFavoriteEvents() {
        viewModelScope.launch {
            DecisionCardFavoriteEventBus.events.collect { event ->
                _conversationState.update { state ->
                    state.copy(messages = state.messages.map { message ->
                        val card = message.strategyPlanCard ?: return@map message
                        val items = card.resolvedItems()?.toMutableList() ?: return@map message
                        var changed = false
                        for (i in items.indices) {
                            val item = items[i]
                            // Only items whose state differs are changed, so an event for a state
                            // already shown leaves the message instance as it is.
                            if (item.id.toLong() == event.cardId && item.isBookmarked != event.isFavorited) {
                                items[i] = item.copy(isBookmarked = event.isFavorited)
                                changed = true
                            }
                        }
                        if (!changed) {
                            message
                        } else {
                            message.copy(
                                strategyPlanCard = card.copy(
                                    items = items,
                                )
                            )
                        }
                    })
                }
            }
        }
    }

    /**
     * A non-null url means success; errorMessage carries the text for the failure toast.
     */
    private data class UploadResult(
        val url: String? = null,
        val errorMessage: String? = null
    )

    private fun updateStrategyCardStateByMessageId(messageId: String, itemIndex: Int, isBookmarked: Boolean) {

        fun updateMessages(msgs: List<ChatMessage>): List<ChatMessage> {

            return msgs.map { msg ->

                if (msg.id == messageId) {

                    val card = msg.strategyPlanCard

                    if (card != null) {

                        val items = card.resolvedItems()

                        // An index past the end of the items leaves the message unchanged.
                        if (itemIndex < items.size) {

                            val newItems = items.mapIndexed { i, item ->

                                if (i == itemIndex) item.copy(isBookmarked = isBookmarked) else item

                            }

                            return@map msg.copy(strategyPlanCard = card.copy(items = newItems))

                        }

                    }

                }

                msg

            }

        }

        _conversationState.update { state ->
            state.copy(messages = updateMessages(state.messages))
        }

        _historySessions.update { sessions ->
            sessions.map { session ->
                session.copy(messages = updateMessages(session.messages))
            }
        }

        saveCurrentSession()

        ChatHistoryRepository.saveSessions(app, _historySessions.value)

    }

    /**
     * Updates every strategy item with this card id, in live and history messages, and saves both
     * stores.
     */
    internal fun updateStrategyCardStateByCardId(cardId: Long, isBookmarked: Boolean) {

        fun updateMessages(msgs: List<ChatMessage>): List<ChatMessage> {

            return msgs.map { msg ->

                val card = msg.strategyPlanCard

                if (card != null) {

                    val items = card.resolvedItems()

                    val hasTarget = items.any { it.id.toLong() == cardId }

                    if (hasTarget) {

                        val newItems = items.map { item ->

                            if (item.id.toLong() == cardId) item.copy(isBookmarked = isBookmarked) else item

                        }

                        return@map msg.copy(strategyPlanCard = card.copy(items = newItems))

                    }

                }

                msg

            }

        }

        _conversationState.update { state ->
            state.copy(messages = updateMessages(state.messages))
        }

        _historySessions.update { sessions ->
            sessions.map { session ->
                session.copy(messages = updateMessages(session.messages))
            }
        }

        saveCurrentSession()

        ChatHistoryRepository.saveSessions(app, _historySessions.value)

    }

    fun dismissFavoriteSuccess() {

        _showFavoriteSuccess.value = false

        _favoriteSuccessSourceType.value = null

    }

    /**
     * Closes the success prompt and signals the UI to open favorites.
     */
    fun onViewFavorites() {

        _showFavoriteSuccess.value = false

        _favoriteSuccessSourceType.value = null

        _navigateToFavorites.tryEmit(Unit)

    }

    fun dismissFavoriteError() {

        _favoriteError.value = false

    }

    /**
     * A previously tracked review card is reported first, without follow-up; then tracking
     * restarts for this card.
     */
    fun onReviewCardClicked(message: ChatMessage) {

        flushReviewCardTrack(hasFollowUp = false)

        currentReviewTrackingMessage = message

        currentReviewShownAtMillis = System.currentTimeMillis()

        ChatTrackingHelper.trackReflectionCardClick(completionRate = message.reviewCard?.completionRate ?: 0f)

    }

    /**
     * Reports the tracked review card once, with the dwell in seconds (7,300 ms gives 7.3). With
     * nothing tracked, it does nothing.
     */
    private fun flushReviewCardTrack(hasFollowUp: Boolean) {

        val message = currentReviewTrackingMessage ?: return

        val shownAt = currentReviewShownAtMillis ?: return

        val staySeconds = (System.currentTimeMillis() - shownAt).coerceAtLeast(0L) / 1000.0

        ChatTrackingHelper.trackViewReviewCard(

            message = message,

            stayDurationSeconds = staySeconds,

            hasFollowUp = hasFollowUp

        )

        currentReviewTrackingMessage = null

        currentReviewShownAtMillis = null

    }

    fun hasMoreHistory(): Boolean = hasMoreHistoryPages

    /** Where the next page starts and whether there is one, as a history page reports it. */
    private fun updateHistoryPaging(data: JsonObject) {
        // A missing or non-primitive nextCursor keeps the current cursor; a missing hasMore means
        // there are no more pages.
        historyNextCursor = data.get("nextCursor")?.takeIf { it.isJsonPrimitive }?.asInt ?: historyNextCursor
        hasMoreHistoryPages = data.get("hasMore")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
    }

    /** Loads the next (older) page of this context's server history in front of its session. */
    fun loadMoreHistory() {
        val contextId = currentContextId
        if (contextId.isNullOrEmpty() || !hasMoreHistoryPages) return
        // One page at a time: the flag comes back with the page's own answer.
        hasMoreHistoryPages = false
        viewModelScope.launch {
            try {
                // Fetches 50 messages from the current cursor.
                val response = chatHistoryApi.getHistory(contextId, historyNextCursor, 50)
                val data = response.data
                if (!response.isSuccess || data == null) {
                    hasMoreHistoryPages = true
                    return@launch
                }
                updateHistoryPaging(data)
                val older = parseHistoryListData(data).flatMap { it.messages }
                if (older.isEmpty()) return@launch
                // Older messages go in front of this context's session, skipping ids it already
                // holds. If no session exists for this context, a new one is put first.
                _historySessions.update { sessions ->
                    val idx = sessions.indexOfFirst { it.contextId == contextId }
                    if (idx < 0) {
                        listOf(ChatSession(contextId = contextId, sessionStartTime = older.first().createdAt, messages = older)) + sessions
                    } else {
                        val session = sessions[idx]
                        val known = session.messages.map { it.id }.toSet()
                        val merged = older.filter { it.id !in known } + session.messages
                        sessions.toMutableList().also { it[idx] = session.copy(messages = merged) }
                    }
                }
                ChatHistoryRepository.saveSessions(app, _historySessions.value)
            } catch (e: Exception) {
                LogUtil.e(TAG, "loadMoreHistory failed", e)
                hasMoreHistoryPages = true
            }
        }
    }

}

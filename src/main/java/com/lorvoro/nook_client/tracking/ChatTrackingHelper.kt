/*
 * Turns chat-screen events into analytics calls along two paths. The first five methods build a
 * Scene, a standard TrackResult, a TrackPurpose and a typed context object, flatten the context
 * with toMap, and pass all four to trackBehavior. The remaining methods send a fixed snake_case
 * event name and a small property map straight to Tracker.trackWithThirdPartyVendors. The object
 * holds no state between calls apart from its log tag, so the methods can be called in any order,
 * and each call makes exactly one tracking call.
 */
package com.lorvoro.nook_client.tracking

import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.DecisionOption
import com.lorvoro.nook_client.chatbot.model.StrategyPlanItem
import com.lorvoro.nook_client.chatbot.model.SuggestionCard
import com.lorvoro.nook_client.tracking.model.DecisionAction
import com.lorvoro.nook_client.tracking.model.OnboardingAction
import com.lorvoro.nook_client.tracking.model.ReviewAction
import com.lorvoro.nook_client.tracking.model.Scene
import com.lorvoro.nook_client.tracking.model.StandardTrackPurpose
import com.lorvoro.nook_client.tracking.model.StandardTrackResult
import com.lorvoro.nook_client.tracking.model.TrackPurpose
import com.lorvoro.nook_client.tracking.model.TrackResult
import com.lorvoro.nook_client.tracking.model.context.AdoptPlanContext
import com.lorvoro.nook_client.tracking.model.context.ClickAhaSuggestionContext
import com.lorvoro.nook_client.tracking.model.context.FavoriteDecisionContext
import com.lorvoro.nook_client.tracking.model.context.NoFeedbackContext
import com.lorvoro.nook_client.tracking.model.context.ViewReviewCardContext

/**
 * 对话侧埋点 Helper。
 */
object ChatTrackingHelper {
    /**
     * Log tag, used only by trackDecisionFeatureTrigger.
     */
    private const val TAG = "ChatTrackingHelper"

    /**
     * Records that a decision plan option was adopted, using the chat message id as the decision
     * id.
     */
    fun trackAdoptPlan(message: ChatMessage, option: DecisionOption) {
        // Only the first character of the label is kept. An empty label, or one that starts with
        // whitespace, becomes "A", so "B. Move" gives "B" and "" gives "A".
        val optionKey = option.label.take(1).ifBlank { "A" }
        // Tendency and domain are always sent as empty strings from this path.
        trackBehavior(
            scene = Scene.Decision(DecisionAction.AdoptPlan),
            result = TrackResult.standard(StandardTrackResult.DecisionAdopted),
            purpose = TrackPurpose.standard(StandardTrackPurpose.TrainValueAlignment),
            context = AdoptPlanContext(
                decisionId = message.id,
                planOption = optionKey,
                tendency = "",
                domain = ""
            ).toMap()
        )
    }

    /**
     * The stay duration is passed through unchanged. The viewed result type is fixed to
     * "decision" (sent as the decision type).
     */
    fun trackNoFeedback(message: ChatMessage, stayDurationSeconds: Double) {
        // The message id is sent as the decision id, and the busy state is always sent empty.
        trackBehavior(
            scene = Scene.Decision(DecisionAction.NoFeedback),
            result = TrackResult.standard(StandardTrackResult.DecisionNoFeedback),
            purpose = TrackPurpose.standard(StandardTrackPurpose.IdentifyDisturbance),
            context = NoFeedbackContext(
                decisionId = message.id,
                decisionType = "decision",
                stayDuration = stayDurationSeconds,
                busyState = ""
            ).toMap()
        )
    }

    /**
     * A blank card title is reported as "suggestion", so the first domain is never empty.
     */
    fun trackAhaSuggestion(card: SuggestionCard, clickLatencySeconds: Double) {
        // The suggestion id comes from the card, and the click latency in seconds is passed on as
        // given.
        trackBehavior(
            scene = Scene.Onboarding(OnboardingAction.ClickAhaSuggestion),
            result = TrackResult.standard(StandardTrackResult.OnboardingAha),
            purpose = TrackPurpose.standard(StandardTrackPurpose.IdentifyFirstPainPoint),
            context = ClickAhaSuggestionContext(
                suggestionId = card.id,
                firstDomain = card.title.ifBlank { "suggestion" },
                clickLatency = clickLatencySeconds
            ).toMap()
        )
    }

    /**
     * The trigger source is always null here.
     */
    fun trackViewReviewCard(message: ChatMessage, stayDurationSeconds: Double, hasFollowUp: Boolean) {
        // The message id is reported as the review id, while the stay duration and the follow-up
        // flag go through unchanged.
        trackBehavior(
            scene = Scene.Review(ReviewAction.ViewReviewCard),
            result = TrackResult.standard(StandardTrackResult.ReviewRead),
            purpose = TrackPurpose.standard(StandardTrackPurpose.EvaluateReflectionDepth),
            context = ViewReviewCardContext(
                reviewId = message.id,
                stayDuration = stayDurationSeconds,
                hasFollowUp = hasFollowUp,
                triggerSource = null
            ).toMap()
        )
    }

    /**
     * Records saving a strategy plan item, with the decision type fixed to "strategy" instead of
     * the "decision" used by trackNoFeedback.
     */
    fun trackFavoriteDecision(message: ChatMessage, item: StrategyPlanItem) {
        // ifBlank with an empty fallback turns a whitespace-only title or content into an empty
        // string, so "   " is sent as "", while any other text passes through untouched.
        trackBehavior(
            scene = Scene.Decision(DecisionAction.FavoriteDecision),
            result = TrackResult.standard(StandardTrackResult.DecisionFavorited),
            purpose = TrackPurpose.standard(StandardTrackPurpose.MarkHighQualityOutput),
            context = FavoriteDecisionContext(
                decisionId = message.id,
                decisionType = "strategy",
                category = item.title.ifBlank { "" },
                summary = item.content.ifBlank { "" }
            ).toMap()
        )
    }

    /** 任务计划确认埋点 */
    fun trackTaskPlanConfirm(planType: String) {
        // Sends the plan type exactly as given, with no blank check, unlike the structured methods
        // above.
        Tracker.trackWithThirdPartyVendors(
            "task_plan_confirm",
            mapOf("plan_type" to planType)
        )
    }

    /** 反思卡片点击埋点 */
    fun trackReflectionCardClick(completionRate: Float) {
        // The completion rate is sent as a Float, with no scaling or range check.
        Tracker.trackWithThirdPartyVendors(
            "reflection_card_click",
            mapOf("completion_rate" to completionRate)
        )
    }

    /** 决策战略保存埋点，内容只取前 100 个字符 */
    fun trackDecisionStrategySave(planContent: String) {
        // take(100) leaves shorter text whole and cuts longer text to its first 100 UTF-16 chars,
        // so a 250-char plan sends only its first 100.
        Tracker.trackWithThirdPartyVendors(
            "decision_strategy_save",
            mapOf("plan_content" to planContent.take(100))
        )
    }

    /** 跟进对话埋点 */
    fun trackDecisionFollowupChat(refDecisionId: String) {
        // Like the other single-property events here, this sends its argument unchanged under one
        // fixed key.
        Tracker.trackWithThirdPartyVendors(
            "decision_followup_chat",
            mapOf("ref_decision_id" to refDecisionId)
        )
    }

    /** SUG 指令点击埋点 */
    fun trackSugCommandClick(sugText: String) {
        Tracker.trackWithThirdPartyVendors(
            "sug_command_click",
            mapOf("sug_text" to sugText)
        )
    }

    /** 会话结束埋点 */
    fun trackChatSessionEnd(sessionTurns: Int) {
        // The turn count goes out as an Int, with no check for zero or negative values.
        Tracker.trackWithThirdPartyVendors(
            "chat_session_end",
            mapOf("session_turns" to sessionTurns)
        )
    }

    /** 决策功能触发埋点 */
    fun trackDecisionFeatureTrigger(source: String) {
        // Logs the source at info level before sending, so the trigger source also appears in the
        // local log.
        LogUtil.i(TAG, "trackDecisionFeatureTrigger: source=$source")
        Tracker.trackWithThirdPartyVendors(
            "decision_feature_trigger",
            mapOf("source" to source)
        )
    }

    /** 对话完成埋点 */
    fun trackDialogComplete() {
        // No properties are attached, and an empty map is passed rather than null.
        Tracker.trackWithThirdPartyVendors(
            "dialog_complete",
            emptyMap()
        )
    }

    /** EU 卡片点击埋点 */
    fun trackEuCardClick(euId: String) {
        Tracker.trackWithThirdPartyVendors(
            "eu_card_click",
            mapOf("eu_id" to euId)
        )
    }

    /** 行动锚点点击埋点 */
    fun trackActionAnchorClick(anchorText: String) {
        Tracker.trackWithThirdPartyVendors(
            "action_anchor_click",
            mapOf("anchor_text" to anchorText)
        )
    }
}

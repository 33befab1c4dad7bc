package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonObject
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.SolutionOption
import com.lorvoro.nook_client.tracking.ChatTrackingHelper

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "ChatViewModel"
    }

    /**
     * Returns null when data is null or when no option survives parsing; a malformed single option
     * or case is dropped rather than failing the whole card.
     */
    private fun parseSolutionRecommendCardData(data: JsonObject?): com.lorvoro.nook_client.chatbot.model.SolutionRecommendCardData? {
        if (data == null) {
            com.lorvoro.nook_client.baselib.utils.LogUtil.w(TAG, "parseSolutionRecommendCardData: data is null!")
            return null
        }
        
        com.lorvoro.nook_client.baselib.utils.LogUtil.d(TAG, "parseSolutionRecommendCardData: raw data=$data")
        
        val optionsArray = data.optJsonArray("options")
        // Each option is parsed inside its own try, so an element that is not an object, or has a
        // field of the wrong JSON type, is logged and skipped while the other options are kept.
        val options = optionsArray?.mapNotNull { optionElement ->
            try {
                val optionObj = optionElement.asJsonObject
                
                // title 为空时跳过该选项
                val title = optionObj.get("title")?.asString.orEmpty()
                // A title that is missing or blank drops the option; an explicit JSON null title
                // makes asString throw, so the catch below drops it as well.
                if (title.isBlank()) {
                    return@mapNotNull null
                }
                
                // 解析 cases 数组
                val casesArray = optionObj.optJsonArray("cases")
                // Cases have their own try, so a bad case removes only that case and leaves the
                // option in place.
                val cases = casesArray?.mapNotNull { caseElement ->
                    try {
                        val caseObj = caseElement.asJsonObject
                        // Missing or JSON-null id and similarity become 0, and missing nested
                        // objects become default-constructed instances, so the model never holds
                        // nulls for them.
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
                
                // The score is clamped to 0..100, so 150 shows as 100 and -5 as 0. A JSON null
                // here throws and drops the whole option.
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
            // Blank and null action items are dropped in the same way as reasons.
            text?.takeIf { it.isNotBlank() }
        } ?: emptyList()
        
        // Blank or missing action texts fall back to the fixed default strings.
        return com.lorvoro.nook_client.chatbot.model.SolutionRecommendCardData(
            options = options,
            actionTitle = data.get("actionTitle")?.asString?.takeIf { it.isNotBlank() } ?: "下一步行动建议",
            actionGuideText = data.get("actionGuideText")?.asString?.takeIf { it.isNotBlank() } ?: "基于以上分析，你可以：",
            actionItems = actionItems
        )
    }
    
    /** 处理选择建议卡片返回 */
    private fun handleSolutionRecommendCard(data: JsonObject?) {
        // A null result means nothing is shown, and the dialog-complete event is not tracked
        // either.
        val cardData = parseSolutionRecommendCardData(data) ?: return
        val cardMsg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantSolutionRecommendCard,
            status = MessageStatus.Sent,
            solutionRecommendCardData = cardData
        )
        appendCardMessage(cardMsg)
        // Tracking runs only after the card has been appended, so it fires once per card that is
        // actually shown.
        ChatTrackingHelper.trackDialogComplete()
    }
}

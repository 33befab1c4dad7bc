/*
 * Runs a questionnaire screen and publishes every change as one immutable snapshot through
 * uiState. On creation, loadDetail picks exactly one outcome: a stored result from the latest
 * submission or a favorite, an immediate profile-based submit for content without questions, an
 * error, or step-by-step questions resumed from a local draft. While the user answers, answers are
 * keyed by step; persistDraft rewrites them keyed by q_id after each selection and move. The last
 * step submits answers sorted by q_id. retake clears the draft and restarts. detailData and parser
 * are shared by loading, navigation, submit and retake, and stay null until questions load.
 */
package com.lorvoro.nook_client.page.evaluation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.page.evaluation.data.EvaluationDraft
import com.lorvoro.nook_client.page.evaluation.data.EvaluationDraftRepository
import com.lorvoro.nook_client.page.evaluation.data.EvaluationRepository
import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireDetailData
import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireResult
import com.lorvoro.nook_client.page.evaluation.data.RawQuestion
import com.lorvoro.nook_client.page.evaluation.data.SubmitQuestionnaireRequest
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * questionnaireType decides two things: "jung_eight_dimension" gets a shuffled question order, and
 * a blank type changes the submit body shape. latestSubmissionId and favoriteId only matter when
 * greater than 0, where they select result-first loading paths. The repository defaults to one
 * built on the application context.
 */
class EvaluationOptionsViewModel(
    application: Application,
    private val questionnaireId: Long,
    private val questionnaireType: String = "",
    private val latestSubmissionId: Long? = null,
    /**
     * 收藏详情跳转进入时携带的收藏ID；大于 0 且未触发重测时，直接按收藏详情渲染结果页。
     */
    private val favoriteId: Long? = null,
    private val repository: EvaluationRepository = EvaluationRepository(application.applicationContext)
) : AndroidViewModel(application) {

    /**
     * 本地化字符串快捷方法（供 ViewModel 内部使用）
     */
    private fun str(resId: Int): String = getApplication<Application>().getString(resId)

    /**
     * The state starts with isLoading true because init launches loadDetail straight away. Every
     * write below replaces the whole state through copy, so collectors never see a half-updated
     * mix of fields.
     */
    private val _uiState = MutableStateFlow(EvaluationOptionsUiState(isLoading = true))
    val uiState: StateFlow<EvaluationOptionsUiState> = _uiState

    /**
     * Drafts are stored and cleared per questionnaireId. profileApi is read only by
     * fallbackSubmitFromContent, to fetch birthday and gender.
     */
    private val draftRepository = EvaluationDraftRepository(application.applicationContext)
    private val profileApi = HttpRequest.create(ProfileApi::class.java)

    /**
     * Holds the normalized questions, and for the jung type the ordered list. It is set by
     * loadDetail and by the jung retake path. persistDraft reads its question order to save the
     * jung sequence.
     */
    private var detailData: QuestionnaireDetailData? = null
    /**
     * Built from detailData once questions load. prev, nextOrSubmit, submitAndCalculate and
     * persistDraft all return early while it is null, so a screen showing only a result ignores
     * navigation.
     */
    private var parser: QuestionnaireParser? = null
    // 重新测试后置为 true：跳过收藏结果渲染与首个“最近提交结果”直接渲染
    private var skipFavoriteResultBootstrap: Boolean = false

    /**
     * One tag shared by every log line in this class, so a whole load, submit or retake sequence
     * can be followed in one filter.
     */
    private val logTag: String = "EVAL_RETAKE"

    init {
        // Loading starts on construction, so the first collected state is already the loading one.
        loadDetail()
    }

    /**
     * 是否为 smti 问卷（忽略大小写），用于结果页 UI 适配。
     */
    fun isSmtiResultLayout(): Boolean = questionnaireType.trim().equals("smti", ignoreCase = true)

    /**
     * Decision order matters, and each branch ends the coroutine with return@launch so only its
     * state write stands. First comes an early latest-submission render, attempted before any
     * detail request. Then the detail fetch and its errors. Then the favorite entry. Then content
     * with no parsed questions, which goes either to the special-logic submit or to an error. Then
     * a second latest-submission attempt once the draft is known. Then the special-logic flag
     * inside parsed content. Last, the parser and resume step are built.
     */
    private fun loadDetail() {
        viewModelScope.launch {
            // Clearing loadError here matters because retake calls loadDetail again and must not
            // show the previous failure.
            _uiState.value = _uiState.value.copy(isLoading = true, loadError = null)
            // 非收藏入口、无本地草稿且有 latestSubmissionId：直接渲染最近一次提交的结果
            run {
                // The property is copied into a local so the null and greater-than-zero checks can
                // smart-cast it.
                val favId = favoriteId
                val isFavoriteEntry = favId != null && favId > 0L
                // A saved draft blocks the shortcut, so an answer sheet in progress wins over an
                // old result. For example, with latestSubmissionId 5, no favorite and no draft,
                // the result is fetched. If any draft exists, loading goes on to the questions.
                val hasDraftSnapshot = draftRepository.load(questionnaireId) != null
                val shouldTryRenderLatestSubmission =
                    !skipFavoriteResultBootstrap &&
                        !isFavoriteEntry &&
                        (latestSubmissionId != null && latestSubmissionId > 0) &&
                        !hasDraftSnapshot
                if (shouldTryRenderLatestSubmission) {
                    LogUtil.d(logTag, "loadDetail: direct submission-result path submissionId=$latestSubmissionId")
                    // Exceptions become null here, so a network failure falls through to the
                    // normal detail flow instead of ending with an error.
                    val submissionResp = runCatching { repository.getLatestSubmissionResult(latestSubmissionId) }.getOrNull()
                    val submissionData = submissionResp?.data
                    if (submissionResp?.isSuccess == true && submissionData != null) {
                        // The title comes from a separate detail request. Any failure or missing
                        // title yields an empty string instead of blocking the result display.
                        val title = runCatching {
                            val detailResp = repository.getQuestionnaireDetails(questionnaireId)
                            detailResp.data?.title
                        }.getOrNull().orEmpty()

                        val result = QuestionnaireResult(
                            result_name = submissionData.personalityType,
                            analysis = submissionData.analysis,
                            resultType = submissionData.resultType,
                            rawResult = submissionData.rawResult
                        )
                        val isFavorited = submissionData.favorited == true
                        // This local shadows the constructor favoriteId. Values of 0 or below
                        // become null.
                        val favoriteId = submissionData.favoriteId?.takeIf { it > 0 }
                        // The copy below passes its first fourteen arguments by position, so they
                        // follow the field order of EvaluationOptionsUiState. current is captured
                        // to carry three of them over unchanged.
                        val current = _uiState.value
                        // rawResultJson / questionnaireType / submitSuccessAt 保持原值，第 14 个字段记录当前时间
                        _uiState.value = current.copy(
                            false,
                            null,
                            title,
                            "",
                            0,
                            0,
                            null,
                            emptyMap(),
                            result,
                            EvaluationViewMode.RESULT,
                            current.rawResultJson,
                            current.questionnaireType,
                            current.submitSuccessAt,
                            System.currentTimeMillis(),
                            isFavorited = isFavorited,
                            favoriteId = favoriteId
                        )
                        // Leaving here skips question parsing entirely, so detailData and parser
                        // stay null. retake handles that case by reloading.
                        return@launch
                    } else {
                        LogUtil.w(logTag, "loadDetail: direct submission-result failed; falling back to details flow")
                    }
                }
            }
            // A thrown exception ends loading with the exception message, or with the localized
            // network error when the message is null.
            val detailResp = runCatching { repository.getQuestionnaireDetails(questionnaireId) }.getOrElse { t ->
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    loadError = t.message ?: str(R.string.common_error_network)
                )
                return@launch
            }
            val dto = detailResp.data
            // A response that reports failure, or succeeds without data, is treated the same way.
            // The server message is preferred over the generic text.
            if (!detailResp.isSuccess || dto == null) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    loadError = detailResp.message ?: str(R.string.eval_questionnaire_load_failed)
                )
                return@launch
            }

            // content 可能是题目 JSON，也可能是 use_special_logic 标记
            val contentElement = dto.content
            // The result is null when content is missing, is neither an object nor a string shaped
            // like a JSON object, or fails to parse as a string. The later null check relies on
            // this.
            val detail = parseQuestionnaireDetail(contentElement)

            // 收藏详情入口（未触发重测）：按收藏详情渲染结果页
            val favId = favoriteId
            // The favorite path is checked before the question content, so a favorite renders even
            // when the questionnaire has no usable questions. retake sets the skip flag to bypass
            // it.
            if (!skipFavoriteResultBootstrap && favId != null && favId > 0) {
                LogUtil.w(logTag, "loadDetail: favoriteId present; render result from favoriteId=$favId")
                val favoriteResp = runCatching { repository.getFavoriteDetail(favId) }.getOrNull()
                // Only object-shaped data is accepted. A null, primitive or array payload counts
                // as a failure.
                val favObj = favoriteResp?.data?.takeIf { it.isJsonObject }?.asJsonObject
                if (favoriteResp != null && favoriteResp.isSuccess && favObj != null) {
                    // The detail title, or an empty string, is passed as the fallback when the
                    // favorite payload has no title of its own.
                    val parsed = parseFavoriteDetailToResult(favObj, dto.title ?: "", questionnaireType)
                    // isFavorited is forced to true and favoriteId keeps the constructor value,
                    // since this screen was opened from that favorite.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loadError = null,
                        questionnaireTitle = parsed.questionnaireTitle,
                        stepLabel = "",
                        currentStep = 0,
                        totalSteps = 0,
                        currentQuestion = null,
                        answers = emptyMap(),
                        result = parsed.result,
                        isFavorited = true,
                        favoriteId = favId,
                        viewMode = EvaluationViewMode.RESULT
                    )
                    return@launch
                }
                // On failure the screen stays in SELECTION with an error and no question. It does
                // not fall back to answering.
                ToastUtils.showShort("暂不可用，请稍后再试")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    loadError = favoriteResp?.message ?: str(R.string.common_error_network),
                    questionnaireTitle = dto.title.orEmpty(),
                    stepLabel = "",
                    totalSteps = 0,
                    currentQuestion = null,
                    answers = emptyMap(),
                    viewMode = EvaluationViewMode.SELECTION
                )
                return@launch
            }

            if (detail == null) {
                // Content that did not parse as questions is either the plain "use_special_logic"
                // string, handled by submitting straight away, or a configuration the client
                // cannot use.
                val isSpecial = isUseSpecialLogic(contentElement)
                if (isSpecial) {
                    // use_special_logic 问卷：无题目，直接走提交流程拿结果
                    fallbackSubmitFromContent(dto.title)
                    return@launch
                }
                // The error text formats questionnaireId into the string resource, so the message
                // identifies which questionnaire lacks a setup.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    loadError = getApplication<Application>().getString(R.string.eval_error_unconfigured_submit, questionnaireId),
                    questionnaireTitle = dto.title ?: str(R.string.eval_questionnaire_default_title),
                    stepLabel = "",
                    totalSteps = 0,
                    currentQuestion = null,
                    answers = emptyMap(),
                    viewMode = EvaluationViewMode.SELECTION
                )
                return@launch
            }

            // 统一题目 q_id：有 q_id 就用，没有就用 1..N 顺序编号
            val normalized = normalizeQuestionIds(detail)
            // The draft is read again here, after the details are known. A marker draft saved by
            // retake makes it non-null whenever the repository returns it.
            val draft = draftRepository.load(questionnaireId)
            LogUtil.d(
                logTag,
                "loadDetail: qid=$questionnaireId type=$questionnaireType latestSubmissionId=$latestSubmissionId " +
                    "draft=${draft != null} draftAnswers=${draft?.answersByQuestionId?.size ?: 0} " +
                    "draftCurQid=${draft?.currentQuestionId} draftOrderSize=${draft?.orderQuestionIds?.size}"
            )
            // Unlike the early check, this one ignores the skip flag and favorite entry. A
            // favorite entry has already returned above, and after a retake the marker draft keeps
            // this false.
            val shouldTryRenderLatestSubmission =
                (latestSubmissionId != null && latestSubmissionId > 0) && draft == null
            LogUtil.d(logTag, "loadDetail: shouldTryRenderLatestSubmission=$shouldTryRenderLatestSubmission")
            // 无草稿：优先用 latestSubmissionId 走 submission-result 直接渲染结果页
            if (shouldTryRenderLatestSubmission) {
                LogUtil.d(logTag, "loadDetail: start getLatestSubmissionResult id=$latestSubmissionId")
                // Same shortcut as at the start, retried here when the early attempt failed or was
                // blocked. Failures again fall through to the questions.
                val submissionResp = runCatching { repository.getLatestSubmissionResult(latestSubmissionId) }.getOrNull()
                val submissionData = submissionResp?.data
                LogUtil.d(
                    logTag,
                    "loadDetail: submissionResp ok=${submissionResp?.isSuccess} code=${submissionResp?.code} " +
                        "msg=${submissionResp?.message} hasData=${submissionData != null}"
                )
                // Only a successful response that carries data renders the result. Anything else
                // continues to question parsing.
                if (submissionResp?.isSuccess == true && submissionData != null) {
                    val result = QuestionnaireResult(
                        result_name = submissionData.personalityType,
                        analysis = submissionData.analysis,
                        resultType = submissionData.resultType,
                        rawResult = submissionData.rawResult
                    )
                    val isFavorited = submissionData.favorited == true
                    val favoriteId = submissionData.favoriteId?.takeIf { it > 0 }
                    val current = _uiState.value
                    // rawResultJson / questionnaireType / submitSuccessAt 保持原值，第 14 个字段记录当前时间
                    _uiState.value = current.copy(
                        false,
                        null,
                        dto.title.orEmpty(),
                        "",
                        0,
                        0,
                        null,
                        emptyMap(),
                        result,
                        EvaluationViewMode.RESULT,
                        current.rawResultJson,
                        current.questionnaireType,
                        current.submitSuccessAt,
                        System.currentTimeMillis(),
                        isFavorited = isFavorited,
                        favoriteId = favoriteId
                    )
                    return@launch
                }
                // submission-result 拉取失败时：继续走题目解析流程
            }

            // 特殊逻辑问卷：标记为 use_special_logic 且没有题目
            val isSpecialLogic =
                normalized.use_special_logic.equals("use_special_logic") && normalized.questions.isEmpty()
            // Unlike isUseSpecialLogic, this comparison is case-sensitive and untrimmed. It also
            // requires an empty question list, so a flagged questionnaire that does carry
            // questions is still answered normally.
            if (isSpecialLogic) {
                // 前端无真实题目，必须走“提交”流程拿结果
                fallbackSubmitFromContent(dto.title)
                return@launch
            }
            // For the jung type, the draft's saved order is reused when it still matches, and
            // otherwise a new shuffle is made. Every other type keeps the server order.
            detailData = when (questionnaireType.trim()) {
                "jung_eight_dimension" -> {
                    // 荣格：按草稿中的题序恢复，否则重新随机题目顺序
                    val answersByQid = draft?.answersByQuestionId ?: emptyMap()
                    val ordered = buildJungOrderedQuestions(
                        allQuestions = normalized.questions,
                        answersByQid = answersByQid,
                        savedOrderQids = draft?.orderQuestionIds
                    )
                    normalized.copy(questions = ordered)
                }
                else -> normalized
            }
            // detailData was assigned by the statement just above, which is why the non-null
            // assertion holds here.
            val p = QuestionnaireParser(detailData!!)
            parser = p
            val totalSteps = p.getTotalSteps()
            // The first value is the 1-based step to show. The second maps step to option index,
            // already converted from the draft's q_id keys.
            val restored = resolveResumeState(p, totalSteps, draft)
            val startStep = restored.first
            val restoredAnswers = restored.second

            val firstQ = p.getQuestionByStep(startStep)
            // For example, resuming at step 3 of 20 gives the label "3/20". The detail title wins
            // over the parser's title.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                questionnaireTitle = dto.title ?: p.getTitle(),
                stepLabel = if (totalSteps > 0) "$startStep/$totalSteps" else "",
                currentStep = startStep,
                totalSteps = totalSteps,
                currentQuestion = firstQ,
                answers = restoredAnswers,
                result = null,
                viewMode = EvaluationViewMode.SELECTION
            )
        }
    }

    /**
     * Only a string primitive counts, compared after trimming and ignoring case, so "
     * USE_SPECIAL_LOGIC " matches while an object or a number does not.
     */
    private fun isUseSpecialLogic(contentElement: JsonElement?): Boolean {
        if (contentElement == null) return false
        if (!contentElement.isJsonPrimitive || !contentElement.asJsonPrimitive.isString) return false
        return contentElement.asString.trim().equals("use_special_logic", ignoreCase = true)
    }

    /**
     * 收藏详情解析结果；兼容两种返回结构：
     * - result(JSON字符串)
     * - title/questionnaireType/analysis/rawResult 平铺字段
     */
    private data class FavoriteParsedResult(
        val questionnaireTitle: String,
        val result: QuestionnaireResult
    )

    /**
     * With a non-blank string "result" field, that string is parsed as nested JSON. Nested
     * resultName, analysis and rawResult then win over top-level fields. Otherwise only flat
     * top-level fields are read. In both shapes the type comes from questionnaireType, then
     * resultType, then the fallback. JSON null values are not primitives, so they fall through to
     * the next source.
     */
    private fun parseFavoriteDetailToResult(
        favObj: JsonObject,
        fallbackTitle: String,
        fallbackQuestionnaireType: String
    ): FavoriteParsedResult {
        /**
         * An object-valued "result" yields null here, which sends parsing down the flat-field
         * branch.
         */
        val resultStr = favObj.get("result")?.let { if (it.isJsonPrimitive) it.asString else null }
        if (!resultStr.isNullOrBlank()) {
            // Unparseable text, or JSON that is not an object, leaves po null. Each value then
            // falls back to top-level fields or defaults.
            val parsed = runCatching { Gson().fromJson(resultStr, JsonElement::class.java) }.getOrNull()
            val po = parsed?.takeIf { it.isJsonObject }?.asJsonObject

            // Title precedence is the top-level title, then the nested questionnaireTitle, then
            // the caller's fallback.
            val title =
                favObj.get("title")?.let { if (it.isJsonPrimitive) it.asString else null }
                    ?: po?.get("questionnaireTitle")?.let { if (it.isJsonPrimitive) it.asString else null }
                    ?: fallbackTitle

            val type =
                favObj.get("questionnaireType")?.let { if (it.isJsonPrimitive) it.asString else null }
                    ?: favObj.get("resultType")?.let { if (it.isJsonPrimitive) it.asString else null }
                    ?: fallbackQuestionnaireType

            // The result name prefers the nested resultName. It can end up null, because no
            // default is supplied.
            val personalityType =
                po?.get("resultName")?.let { if (it.isJsonPrimitive) it.asString else null }
                    ?: favObj.get("personalityType")?.let { if (it.isJsonPrimitive) it.asString else null }

            // The empty-string default applies only after both the nested and the top-level
            // analysis are missing.
            val analysis =
                po?.get("analysis")?.let { if (it.isJsonPrimitive) it.asString else null }
                    ?: favObj.get("analysis")?.let { if (it.isJsonPrimitive) it.asString else null }.orEmpty()

            // In this branch rawResult is taken only from the nested object. A top-level rawResult
            // is not consulted.
            val rawResult = po?.get("rawResult")

            return FavoriteParsedResult(
                questionnaireTitle = title,
                result = QuestionnaireResult(
                    result_name = personalityType,
                    analysis = analysis,
                    resultType = type,
                    rawResult = rawResult
                )
            )
        }

        /**
         * Flat shape: every value is read from the top level, with the same title and type
         * fallbacks as above.
         */
        val title = favObj.get("title")?.let { if (it.isJsonPrimitive) it.asString else null } ?: fallbackTitle
        val personalityType = favObj.get("personalityType")?.let { if (it.isJsonPrimitive) it.asString else null }
        val analysis = favObj.get("analysis")?.let { if (it.isJsonPrimitive) it.asString else null }.orEmpty()
        val rawResult = favObj.get("rawResult")
        val type =
            favObj.get("questionnaireType")?.let { if (it.isJsonPrimitive) it.asString else null }
                ?: favObj.get("resultType")?.let { if (it.isJsonPrimitive) it.asString else null }
                ?: fallbackQuestionnaireType

        return FavoriteParsedResult(
            questionnaireTitle = title,
            result = QuestionnaireResult(
                result_name = personalityType,
                analysis = analysis,
                resultType = type,
                rawResult = rawResult
            )
        )
    }

    /**
     * This is a suspend function run inside loadDetail's coroutine, and the screen stays loading
     * until it finishes. The request needs a profile gender of 1 or 2 and a non-blank birthday.
     * They are sent as BaziCommonParams JSON through the blank-type branch of
     * buildSubmitQuestionnaireRequest. On success the draft is cleared and the result is shown.
     * Unlike submitAndCalculate, it does not emit QuestionnaireSubmitEventBus or set
     * rawResultJson.
     */
    private suspend fun fallbackSubmitFromContent(dtoTitle: String?) {
        LogUtil.w(logTag, "fallbackSubmitFromContent: qid=$questionnaireId type=$questionnaireType latestSubmissionId=$latestSubmissionId content=use_special_logic")
        // 特殊逻辑问卷：不展示题目，提交期间保持 loading
        _uiState.value = _uiState.value.copy(
            isLoading = true,
            loadError = null,
            questionnaireTitle = dtoTitle ?: str(R.string.eval_questionnaire_default_title),
            stepLabel = "",
            currentQuestion = null,
            answers = emptyMap(),
            totalSteps = 0,
            result = null,
            viewMode = EvaluationViewMode.SELECTION
        )

        // 1) 拉取用户资料，取生日与性别；缺任一字段则提示并结束
        LogUtil.w(logTag, "fallbackSubmitFromContent: use_special_logic -> read profile birthday/gender")
        // Profile request failures become null, which leads to the missing-parameters error below.
        val profileResp = runCatching { profileApi.getProfile() }.getOrNull()
        val profile = profileResp?.data

        // For example, gender 1 becomes "1", while 0, 3 or null become null and block the submit.
        val gender =
            profile?.gender
                ?.let { g -> if (g == 1 || g == 2) g.toString() else null }
        // A birthday is trimmed, and an empty or whitespace-only one counts as missing.
        val birthday =
            profile?.birthday
                ?.trim()
                ?.takeIf { it.isNotBlank() }

        // Both values are required. One alone is not enough to build the parameters.
        val baziParams = if (gender != null && birthday != null) {
            BaziCommonParams(
                birthday = birthday,
                gender = gender
            )
        } else {
            null
        }
        LogUtil.d(logTag, "fallbackSubmitFromContent: parsed baziParams=${baziParams != null}")

        // A missing profile field ends here with a fixed error message, leaving the screen in
        // SELECTION.
        if (baziParams == null) {
            ToastUtils.showShort("暂不可用，请稍后再试")
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                loadError = "该问卷需提交生日/性别信息（用户资料未完善）",
                viewMode = EvaluationViewMode.SELECTION
            )
            return
        }

        // 2) 提交：生日/性别以 JSON 放入 user_answer
        val submitReq = buildSubmitQuestionnaireRequest(
            questionnaireType = "",
            userAnswerStep = "",
            userAnswer = "",
            baziCommonParams = baziParams
        )
        // Line breaks are escaped so the log entry stays on one line. Only the first 240
        // characters are logged.
        val sanitized = submitReq.userAnswer.replace("\n", "\\n").replace("\r", "\\r")
        LogUtil.d(
            logTag,
            "fallbackSubmitFromContent: submit body userAnswerStepLen=${submitReq.userAnswerStep.length} " +
                "userAnswerLen=${submitReq.userAnswer.length} userAnswerSnippet=${sanitized.take(240)}"
        )
        // Exceptions become null, so thrown errors and unsuccessful responses share the failure
        // branch below.
        val submitResp = runCatching { repository.submitQuestionnaire(submitReq) }.getOrNull()
        val submitResult = submitResp?.data
        LogUtil.d(logTag, "fallbackSubmitFromContent: resp ok=${submitResp?.isSuccess} code=${submitResp?.code} msg=${submitResp?.message} hasData=${submitResult != null}")
        if (submitResp?.isSuccess != true || submitResult == null) {
            ToastUtils.showShort("暂不可用，请稍后再试")
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                loadError = submitResp?.message
                    ?: getApplication<Application>().getString(R.string.eval_error_unconfigured_submit, questionnaireId),
                viewMode = EvaluationViewMode.SELECTION
            )
            return
        }

        // The draft is cleared only after a successful submit, so a failed attempt keeps any saved
        // progress.
        draftRepository.clear(questionnaireId)
        // The step fields are not reset here, because the special path never set them beyond the
        // zero totals written at its start.
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            loadError = null,
            questionnaireTitle = dtoTitle.orEmpty(),
            stepLabel = "",
            result = QuestionnaireResult(
                result_name = submitResult.personalityType,
                analysis = submitResult.analysis,
                resultType = submitResult.resultType,
                rawResult = submitResult.rawResult
            ),
            viewMode = EvaluationViewMode.RESULT,
            submitSuccessAt = System.currentTimeMillis()
        )
    }

    /**
     * Object content is mapped with Gson directly. String content is parsed only when, after
     * trimming, it starts with "{" and ends with "}", and any parse failure gives null. Arrays,
     * numbers and other strings such as "use_special_logic" all return null, which makes
     * loadDetail check the special-logic marker.
     */
    private fun parseQuestionnaireDetail(contentElement: JsonElement?): QuestionnaireDetailData? {
        if (contentElement == null) return null
        // content 可能是 object，也可能是 JSON 字符串
        when {
            contentElement.isJsonObject -> {
                return Gson().fromJson(contentElement, QuestionnaireDetailData::class.java)
            }
            contentElement.isJsonPrimitive && contentElement.asJsonPrimitive.isString -> {
                val s = contentElement.asString.trim()
                if (s.startsWith("{") && s.endsWith("}")) {
                    return runCatching { Gson().fromJson(s, QuestionnaireDetailData::class.java) }.getOrNull()
                }
            }
        }
        return null
    }

    /** 选择选项 */
    fun selectOption(optionIndex: Int) {
        // Answers are keyed by step number, not q_id. Choosing again on the same step overwrites
        // the earlier index. Map plus builds a new map, so collectors see a changed state.
        val step = _uiState.value.currentStep
        _uiState.value = _uiState.value.copy(
            answers = _uiState.value.answers + (step to optionIndex)
        )
        // Saving on every selection means leaving the screen keeps the latest choice.
        persistDraft()
    }

    /** 上一题 */
    fun prev() {
        val current = _uiState.value.currentStep
        // Step 1 is the lower bound. Being at step 1 or below does nothing, and so does a missing
        // parser.
        if (current <= 1) return
        val prevStep = current - 1
        val p = parser ?: return
        val q = p.getQuestionByStep(prevStep)
        val total = _uiState.value.totalSteps
        // For example, moving back from step 3 of 10 shows step 2 with the label "2/10". Existing
        // answers are kept.
        _uiState.value = _uiState.value.copy(
            currentStep = prevStep,
            currentQuestion = q,
            stepLabel = if (total > 0) "$prevStep/$total" else ""
        )
        persistDraft()
    }

    /** 下一题；如果已经最后一题，则提交并算分 */
    fun nextOrSubmit() {
        // Below the total, this advances one step. At the total, it submits instead. For example,
        // step 10 of 10 submits. When the total is 0, submitAndCalculate returns without doing
        // anything.
        val current = _uiState.value.currentStep
        val total = _uiState.value.totalSteps
        if (current < total) {
            val p = parser ?: return
            val nextStep = current + 1
            val q = p.getQuestionByStep(nextStep)
            _uiState.value = _uiState.value.copy(
                currentStep = nextStep,
                currentQuestion = q,
                stepLabel = if (total > 0) "$nextStep/$total" else ""
            )
            // The new position is saved so a resumed session reopens on this question.
            persistDraft()
            return
        }

        // 最后一题：提交并计算结果
        submitAndCalculate()
    }

    /**
     * Builds two comma-joined strings aligned by position and ordered by q_id. For example, steps
     * 1 to 3 with q_ids 12, 5 and 9 and answers {1:0, 3:2} give the pairs (12,0), (5,-1) and
     * (9,2). Sorted, these become "5,9,12" and "-1,2,0". An unanswered step sends -1. A step with
     * no question throws, which submitAndCalculate catches.
     */
    private fun buildSubmitStringsSortedByQid(
        parser: QuestionnaireParser,
        total: Int,
        answers: Map<Int, Int>
    ): Pair<String, String> {
        val pairs = (1..total).map { step ->
            val q = parser.getQuestionByStep(step)
                ?: throw IllegalStateException("submit: missing question at step $step")
            val ansStep = answers[step] ?: -1
            q.q_id to ansStep
        }.sortedBy { it.first }

        val userAnswerStep = pairs.joinToString(",") { it.first.toString() }
        val userAnswer = pairs.joinToString(",") { it.second.toString() }
        return userAnswerStep to userAnswer
    }

    /**
     * 统一构造提交请求体。
     *
     * - questionnaireType 为空（特殊问卷）：user_answer 优先使用 `baziCommonParams` 的 JSON，否则使用 userAnswer
     * - 其它问卷：按 userAnswerStep/userAnswer 提交
     */
    private fun buildSubmitQuestionnaireRequest(
        questionnaireType: String,
        userAnswerStep: String = "",
        userAnswer: String,
        baziCommonParams: BaziCommonParams? = null,
    ):
        SubmitQuestionnaireRequest {
        // A blank or whitespace-only type selects the shape with only questionnaireId and
        // userAnswer. There, non-blank parameter JSON replaces userAnswer. Because
        // submitAndCalculate passes the constructor type, a questionnaire built with an empty type
        // sends its answer string without the q_id string.
        val isGeneralQuestionnaire = questionnaireType.trim().isEmpty()
        if (isGeneralQuestionnaire) {
            val baziJson = baziCommonParams?.toUserAnswerJson()
            val payloadUserAnswer = baziJson?.takeIf { it.isNotBlank() } ?: userAnswer
            return SubmitQuestionnaireRequest(
                questionnaireId = questionnaireId,
                userAnswer = payloadUserAnswer
            )
        }

        return SubmitQuestionnaireRequest(
            questionnaireId = questionnaireId,
            userAnswerStep = userAnswerStep,
            userAnswer = userAnswer
        )
    }

    /**
     * The checks on total and parser run before launching, so an impossible submit never shows
     * loading. currentLast is captured so a failure can restore the question that was on screen.
     * On success the draft is cleared, the submit event is emitted, and the result view takes
     * rawResultJson and questionnaireType from the response.
     */
    private fun submitAndCalculate() {
        val total = _uiState.value.totalSteps
        if (total <= 0) return
        val answers = _uiState.value.answers
        val p = parser ?: return
        val currentLast = _uiState.value.currentStep

        viewModelScope.launch {
            // Clearing loadError here removes any error left by an earlier failed attempt while
            // the new one runs.
            _uiState.value = _uiState.value.copy(isLoading = true, loadError = null)
            try {
                // 按 q_id 升序输出
                val (userAnswerStep, userAnswer) = buildSubmitStringsSortedByQid(p, total, answers)

                val submitRequest = buildSubmitQuestionnaireRequest(
                    questionnaireType = questionnaireType,
                    userAnswerStep = userAnswerStep,
                    userAnswer = userAnswer,
                )
                val resp = repository.submitQuestionnaire(submitRequest)
                val result = resp.data
                if (resp.isSuccess && result != null) {
                    // The draft is cleared before the state switches to RESULT, so a reload right
                    // after success does not resume the finished answers.
                    draftRepository.clear(questionnaireId)
                    QuestionnaireSubmitEventBus.emit(questionnaireId)
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loadError = null,
                        result = QuestionnaireResult(
                            result_name = result.personalityType,
                            analysis = result.analysis,
                            resultType = result.resultType,
                            rawResult = result.rawResult
                        ),
                        stepLabel = "",
                        viewMode = EvaluationViewMode.RESULT,
                        rawResultJson = result.rawResult?.toString(),
                        questionnaireType = result.questionnaireType,
                        submitSuccessAt = System.currentTimeMillis()
                    )

                } else {
                    ToastUtils.showShort("暂不可用，请稍后再试")
                    // After an unsuccessful response the user stays on the last question with its
                    // answers intact and can submit again.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loadError = resp.message ?: str(R.string.eval_test_failed),
                        currentQuestion = p.getQuestionByStep(currentLast)
                    )
                }
            } catch (t: Throwable) {
                // This catch also covers the missing-question exception from building the answer
                // strings, as well as network exceptions.
                ToastUtils.showShort("暂不可用，请稍后再试")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    loadError = t.message ?: str(R.string.common_error_network),
                    currentQuestion = p.getQuestionByStep(currentLast)
                )
            }
        }
    }

    /** 重测：清空当前保存的答案并重置草稿，然后回到第一题重新作答 */
    fun retake() {
        // 之后的加载跳过收藏结果渲染
        skipFavoriteResultBootstrap = true
        // The skip flag set above makes later loads skip the favorite and latest-result shortcuts.
        // After that, three paths follow. Without cached details, an empty draft marker is saved
        // and everything reloads. The jung type reshuffles every question. Other types reuse the
        // parser and return to step 1.
        LogUtil.d(
            logTag,
            "retake: begin qid=$questionnaireId type=$questionnaireType latestSubmissionId=$latestSubmissionId " +
                "viewMode=${_uiState.value.viewMode} step=${_uiState.value.currentStep}/${_uiState.value.totalSteps} " +
                "answersStepSize=${_uiState.value.answers.size}"
        )
        // Emits the same event a successful submit emits, keyed by questionnaireId.
        QuestionnaireSubmitEventBus.emit(questionnaireId)

        // 1) 清空本地草稿（避免恢复上次进度）
        draftRepository.clear(questionnaireId)
        // The draft is read back only for the log line that follows.
        val afterClear = draftRepository.load(questionnaireId)
        LogUtil.d(logTag, "retake: after clear draft=${afterClear != null} answers=${afterClear?.answersByQuestionId?.size ?: 0}")

        // 2) 使用加载时缓存的 detailData
        val base = detailData
        // detailData is null when loading ended on a result or an error path. The marker draft has
        // no answers and no current question, so the reload is not sent to the latest-result
        // shortcut and starts at step 1.
        if (base == null) {
            // 尚未加载题目：写入空草稿标记后重新加载
            draftRepository.save(
                questionnaireId = questionnaireId,
                answersByQuestionId = emptyMap(),
                currentQuestionId = null,
                orderQuestionIds = null
            )
            LogUtil.w(logTag, "retake: detailData is null; saved empty draft marker and reloading")
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                loadError = null,
                currentQuestion = null,
                stepLabel = "",
                currentStep = 1,
                answers = emptyMap(),
                result = null,
                viewMode = EvaluationViewMode.SELECTION
            )
            loadDetail()
            return
        }

        // 3) 荣格每次重测重新随机题目顺序；其它问卷从第一题开始
        val isJung = questionnaireType.trim() == "jung_eight_dimension"
        // The questions are normalized again, and an empty answer map with no saved order forces a
        // fresh shuffle of all questions as one group.
        if (isJung) {
            val normalized = normalizeQuestionIds(base)
            val ordered = buildJungOrderedQuestions(
                allQuestions = normalized.questions,
                answersByQid = emptyMap(),
                savedOrderQids = null
            )
            detailData = normalized.copy(questions = ordered)
            // The new parser replaces the old one, so navigation and persistDraft follow the new
            // order.
            val local = QuestionnaireParser(detailData!!)
            parser = local
            val total = local.getTotalSteps()
            // With zero questions, firstQ is null and currentStep becomes 0. persistDraft then
            // does nothing.
            val firstQ = if (total > 0) local.getQuestionByStep(1) else null
            // The shuffled order is saved straight away, so reopening the screen before answering
            // keeps this same order.
            draftRepository.save(
                questionnaireId = questionnaireId,
                answersByQuestionId = emptyMap(),
                currentQuestionId = firstQ?.q_id,
                orderQuestionIds = ordered.mapNotNull { it.q_id }
            )
            val saved = draftRepository.load(questionnaireId)
            LogUtil.d(
                logTag,
                "retake: saved empty draft (jung) saved=${saved != null} curQid=${saved?.currentQuestionId} " +
                    "orderSize=${saved?.orderQuestionIds?.size} answers=${saved?.answersByQuestionId?.size ?: 0} total=$total"
            )
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                loadError = null,
                currentQuestion = firstQ,
                stepLabel = if (total > 0) "1/$total" else "",
                currentStep = if (total > 0) 1 else 0,
                totalSteps = total,
                answers = emptyMap(),
                result = null,
                viewMode = EvaluationViewMode.SELECTION
            )
            LogUtil.d(logTag, "retake: ui updated (jung) viewMode=${_uiState.value.viewMode} step=${_uiState.value.currentStep}/${_uiState.value.totalSteps}")
            return
        }

        // 非荣格：复用现有解析器并从第一题开始
        val p = parser
        // Details exist but no parser was built, so this uses the same marker-and-reload path as
        // above.
        if (p == null) {
            draftRepository.save(
                questionnaireId = questionnaireId,
                answersByQuestionId = emptyMap(),
                currentQuestionId = null,
                orderQuestionIds = null
            )
            LogUtil.w(logTag, "retake: parser is null; saved empty draft marker and reloading")
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                loadError = null,
                currentQuestion = null,
                stepLabel = "",
                currentStep = 1,
                answers = emptyMap(),
                result = null,
                viewMode = EvaluationViewMode.SELECTION
            )
            loadDetail()
            return
        }
        // The total is read from the current state, and the question order is unchanged. Only the
        // position and the answers reset.
        val total = _uiState.value.totalSteps
        val firstQ = if (total > 0) p.getQuestionByStep(1) else null
        // Non-jung drafts store no order, because their question order comes from the server.
        draftRepository.save(
            questionnaireId = questionnaireId,
            answersByQuestionId = emptyMap(),
            currentQuestionId = firstQ?.q_id,
            orderQuestionIds = null
        )
        val saved = draftRepository.load(questionnaireId)
        LogUtil.d(
            logTag,
            "retake: saved empty draft saved=${saved != null} curQid=${saved?.currentQuestionId} " +
                "answers=${saved?.answersByQuestionId?.size ?: 0} total=$total"
        )
        // totalSteps is left as it is, since the question set has not changed.
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            loadError = null,
            currentQuestion = firstQ,
            stepLabel = if (total > 0) "1/$total" else "",
            currentStep = if (total > 0) 1 else 0,
            answers = emptyMap(),
            result = null,
            viewMode = EvaluationViewMode.SELECTION
        )
        LogUtil.d(
            logTag,
            "retake: ui updated viewMode=${_uiState.value.viewMode} step=${_uiState.value.currentStep}/${_uiState.value.totalSteps} " +
                "curQid=${_uiState.value.currentQuestion?.q_id}"
        )
    }

    /**
     * Questions missing a q_id get their 1-based position as the id. Existing ids are kept even
     * when they collide. For example, q_ids [null, 7, null] become [1, 7, 3].
     */
    private fun normalizeQuestionIds(detail: QuestionnaireDetailData): QuestionnaireDetailData {
        val qs = detail.questions.mapIndexed { idx, q ->
            val qid = q.q_id ?: (idx + 1)
            if (q.q_id == null) q.copy(q_id = qid) else q
        }
        return detail.copy(questions = qs)
    }

    /**
     * Expects normalized questions, since every q_id is asserted non-null. A saved order is reused
     * only when it has the same size and the same set of ids as the current questions. Otherwise
     * answered questions come first and unanswered ones after, each group shuffled on its own.
     */
    private fun buildJungOrderedQuestions(
        allQuestions: List<RawQuestion>,
        answersByQid: Map<Int, Int>,
        savedOrderQids: List<Int>?
    ): List<RawQuestion> {
        // 已保存的题序与当前题目 q_id 集合一致时直接复用；
        // 否则重新随机：已作答题在前、未作答题在后，两组各自打乱
        val qMap = allQuestions.associateBy { it.q_id!! }
        val allIds = allQuestions.map { it.q_id!! }
        val allIdSet = allIds.toSet()

        // For example, a saved [3,1,2] for questions {1,2,3} is reused. A saved [1,1,2] has the
        // right size but the wrong set, so it is reshuffled.
        if (savedOrderQids != null && savedOrderQids.size == allIds.size && savedOrderQids.toSet() == allIdSet) {
            return savedOrderQids.map { qMap.getValue(it) }
        }

        // For example, with ids 1 to 5 and answers for 2 and 5, the order is some arrangement of 2
        // and 5, followed by some arrangement of 1, 3 and 4.
        val answered = allIds.filter { answersByQid.containsKey(it) }
        val remain = allIds.filter { !answersByQid.containsKey(it) }
        val ordered = answered.shuffled() + remain.shuffled()
        return ordered.map { qMap.getValue(it) }
    }

    /**
     * Returns the starting step and the answers keyed by step. Any mismatch falls back to step 1
     * with no answers. A q_id missing from the current questions, or an option index out of range,
     * also clears the stored draft as a side effect.
     */
    private fun resolveResumeState(
        parser: QuestionnaireParser,
        totalSteps: Int,
        draft: EvaluationDraft?
    ): Pair<Int, Map<Int, Int>> {
        // With no steps, step 1 is still returned. The caller's stepLabel and navigation treat a
        // total of 0 separately.
        if (totalSteps <= 0) return 1 to emptyMap()

        // 无草稿：从第一题开始
        if (draft == null) {
            return 1 to emptyMap()
        }
        // 跨问卷的脏数据直接丢弃，避免误恢复
        if (draft.questionnaireId != questionnaireId) {
            return 1 to emptyMap()
        }

        // The draft stores answers keyed by q_id, so each entry must be matched back to a step of
        // the current parser.
        val answersByQid = draft.answersByQuestionId
        // answers 为空（如重测写入的占位草稿）：仅按 currentQuestionId 定位起始题
        if (answersByQid.isEmpty()) {
            // This covers the empty-answer draft that retake writes. Only the saved current
            // question positions the screen, and a missing or unknown id starts at step 1.
            val currentQid = draft.currentQuestionId
            val stepFromCurrent =
                if (currentQid != null) {
                    (1..totalSteps).firstOrNull { step ->
                        parser.getQuestionByStep(step)?.q_id == currentQid
                    }
                } else {
                    null
                }
            return (stepFromCurrent?.coerceIn(1, totalSteps) ?: 1) to emptyMap()
        }

        // draft 存答案索引时按 q_id 存，需要把 qid -> step
        val restored = mutableMapOf<Int, Int>()
        // Each answer is matched by scanning steps 1 to totalSteps for its q_id.
        for ((qid, optIdx) in answersByQid) {
            val step =
                (1..totalSteps).firstOrNull { s ->
                    parser.getQuestionByStep(s)?.q_id == qid
                } ?: run {
                    // 草稿与当前题目不匹配：清除草稿并从第一题开始
                    draftRepository.clear(questionnaireId)
                    // This return leaves resolveResumeState itself, not just the lambda, because
                    // run is inline. One unknown q_id discards the entire draft.
                    return 1 to emptyMap()
                }

            val q = parser.getQuestionByStep(step)!!
            // Valid indices are 0 to size minus 1. With 4 options, index 4 or -1 discards the
            // draft.
            if (optIdx < 0 || optIdx >= q.options.size) {
                // 选项索引越界：清除草稿并从第一题开始
                draftRepository.clear(questionnaireId)
                return 1 to emptyMap()
            }
            restored[step] = optIdx
        }

        // 尝试将 currentQuestionId 映射为 step，如果找不到则回到“第一道未作答题”
        val currentQid = draft.currentQuestionId
        // A known current q_id gives its step. An unknown one gives the first unanswered step, or
        // 1 when every step is answered. A null current q_id always gives step 1.
        val restoredStep =
            if (currentQid != null) {
                (1..totalSteps).firstOrNull { s ->
                    parser.getQuestionByStep(s)?.q_id == currentQid
                } ?: run {
                    val firstUnanswered = (1..totalSteps).firstOrNull { s ->
                        val q = parser.getQuestionByStep(s) ?: return@firstOrNull false
                        !answersByQid.containsKey(q.q_id)
                    }
                    firstUnanswered ?: 1
                }
            } else {
                1
            }

        // The step is clamped into 1..totalSteps so the value can always be shown.
        return restoredStep.coerceIn(1, totalSteps) to restored
    }

    /**
     * Saves only while in SELECTION with at least one step and a positive current step, so result
     * screens and empty questionnaires never overwrite the draft. Step keys become q_id keys. For
     * example, answers {1:2, 2:0} with q_ids 7 and 3 are saved as {7:2, 3:0}.
     */
    private fun persistDraft() {
        val state = _uiState.value
        if (state.viewMode != EvaluationViewMode.SELECTION || state.totalSteps <= 0 || state.currentStep <= 0) return
        val p = parser ?: return

        // step -> answerIndex 转为 q_id -> answerIndex
        val map = mutableMapOf<Int, Int>()
        for ((step, ansIdx) in state.answers) {
            // Steps the parser has no question for are skipped instead of failing the save.
            val q = p.getQuestionByStep(step) ?: continue
            map[q.q_id] = ansIdx
        }

        val currentQid = p.getQuestionByStep(state.currentStep)?.q_id
        // Only the jung type saves its question order, taken from detailData's current sequence.
        // That lets buildJungOrderedQuestions restore the same shuffle.
        val jungOrder = if (questionnaireType.trim() == "jung_eight_dimension") {
            detailData?.questions?.mapNotNull { it.q_id }
        } else null

        draftRepository.save(
            questionnaireId = questionnaireId,
            answersByQuestionId = map,
            currentQuestionId = currentQid,
            orderQuestionIds = jungOrder
        )
    }

    /**
     * Only birthday and gender are filled anywhere in this class, with gender as "1" or "2".
     */
    data class BaziCommonParams(
        val birthday: String? = null,
        val gender: String? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val tz: String? = null,
        val year: Int? = null,
        val month: Int? = null,
        val day: Int? = null,
        val hour: Int? = null,
        val minute: Int? = null,
        val second: Int? = null,
        val suntime: String? = null,
    ) {
        /**
         * Serialized with a default Gson, which leaves out null fields. The JSON here therefore
         * carries only the fields that were set.
         */
        fun toUserAnswerJson(): String = Gson().toJson(this)
    }
}

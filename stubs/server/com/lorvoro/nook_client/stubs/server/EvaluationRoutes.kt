// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the questionnaires (EvaluationApi: list, details,
// submit with the scoring the results are read from, submission results) and the questionnaire
// favourites (QuestionnaireFavoriteApi / UserFavoritesApi: create, detail, page, delete).
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDateTime

/** One questionnaire of the catalogue; [content] is the QuestionnaireDetailData JSON (or "use_special_logic"). */
internal class Questionnaire(
    val id: Long,
    val title: String,
    val description: String,
    val coverPath: String?,
    val type: String,
    val content: JsonElement,
)

internal class Submission(
    val id: Long,
    val userId: Int,
    val questionnaireId: Long,
    val result: JsonObject,
    val userAnswerStep: String,
    val userAnswer: String,
)

/** A submit as the server received it, for tests. */
data class RecordedSubmission(val questionnaireId: Long, val userAnswerStep: String, val userAnswer: String, val resultName: String?)

/** Test-side view of the questionnaire state. */
object QuestionnaireBackend {
    internal var state: BackendState? = null

    /** The submits of [phone]'s user, oldest first. */
    fun submissions(phone: String): List<RecordedSubmission> = state!!.let { st ->
        synchronized(st) {
            val user = st.userByPhone(phone) ?: return emptyList()
            st.evaluation.submissions.filter { it.userId == user.id }.map {
                RecordedSubmission(it.questionnaireId, it.userAnswerStep, it.userAnswer, it.result.stringOrNull("personalityType"))
            }
        }
    }

    /** The questionnaire ids [phone]'s user has favourited, oldest first. */
    fun favorites(phone: String): List<Long> = state!!.let { st ->
        synchronized(st) {
            val user = st.userByPhone(phone) ?: return emptyList()
            st.evaluation.favorites.filter { it.userId == user.id }.map { it.questionnaireId }
        }
    }
}

internal class QuestionnaireFavorite(
    val id: Long,
    val userId: Int,
    val questionnaireId: Long,
    val result: String,
    val createTime: String,
)

/** Questionnaire state, kept per backend (guarded by the BackendState monitor like all state). */
internal class EvaluationState {
    val submissions = mutableListOf<Submission>()
    val favorites = mutableListOf<QuestionnaireFavorite>()
    var nextSubmissionId = 5001L
    var nextFavoriteId = 7001L
}

private val evaluationStates = HashMap<BackendState, EvaluationState>()
internal val BackendState.evaluation: EvaluationState get() = evaluationStates.getOrPut(this) { EvaluationState() }

/** Times as the app parses them (LocalDateTime ISO, e.g. 2026-03-05T10:00:00). */
internal fun nowText(): String = LocalDateTime.now().withNano(0).toString()

private fun option(label: String, text: String, score: Double? = null, map: String? = null, attribute: String? = null) =
    JsonObject().apply {
        addProperty("label", label); addProperty("value", label); addProperty("text", text)
        score?.let { addProperty("score_value", it) }
        map?.let { addProperty("map", it) }
        attribute?.let { addProperty("attribute", it) }
    }

private fun question(id: Int, text: String, vararg options: JsonObject) = JsonObject().apply {
    addProperty("q_id", id); addProperty("question_text", text)
    add("options", JsonArray().apply { options.forEach(::add) })
}

private fun content(title: String, method: String, questions: List<JsonObject>, results: List<JsonObject> = emptyList()) =
    JsonObject().apply {
        add("survey_info", JsonObject().apply {
            addProperty("title", title); addProperty("calculation_method", method)
            addProperty("total_questions", questions.size)
        })
        add("questions", JsonArray().apply { questions.forEach(::add) })
        add("results_interpretation", JsonArray().apply { results.forEach(::add) })
    }

private fun band(min: Double, max: Double, name: String, analysis: String) = JsonObject().apply {
    addProperty("threshold_min", min); addProperty("threshold_max", max)
    addProperty("result_name", name); addProperty("analysis", analysis)
}

/** Dominant cognitive function -> the type shown for it. */
private val JUNG_TYPES = linkedMapOf(
    "NI" to "INTJ", "NE" to "ENTP", "SI" to "ISTJ", "SE" to "ESTP",
    "TI" to "INTP", "TE" to "ENTJ", "FI" to "INFP", "FE" to "ENFJ",
)

private val SMTI_TYPES = mapOf("dom" to "掌控型", "sub" to "顺从型", "brat" to "叛逆型", "sw" to "切换型")

/** The catalogue every user sees (ids 1 and 8 exist but the app hides them). */
internal val QUESTIONNAIRES: List<Questionnaire> = listOf(
    Questionnaire(1, "内部问卷", "不对外展示", null, "", content("内部问卷", "sum", listOf(question(1, "?", option("A", "是", 1.0))))),
    Questionnaire(
        3, "荣格八维认知测试", "深度解析你的性格底层认知功能", "questionnaire_jungian_eight_dimensions", "mbti",
        content(
            "荣格八维认知测试", "dimension",
            listOf(
                question(1, "面对新问题，你先做什么？", option("A", "找出背后的规律", 2.0, "NI"), option("B", "列出所有可能", 2.0, "NE"), option("C", "回想以前的经验", 2.0, "SI")),
                question(2, "做决定时你更看重？", option("A", "逻辑是否自洽", 2.0, "TI"), option("B", "效率和结果", 2.0, "TE"), option("C", "自己的感受", 2.0, "FI"), option("D", "大家的感受", 2.0, "FE")),
                question(3, "周末你更想？", option("A", "出门体验新鲜事", 2.0, "SE"), option("B", "独自想事情", 2.0, "NI"), option("C", "整理计划", 2.0, "TE")),
            ),
        ),
    ),
    Questionnaire(
        4, "九型人格测试", "洞察你的核心情绪模式", "questionnaire_enneagram_personality_test", "",
        content(
            "九型人格测试", "sum",
            listOf(
                question(1, "朋友迟到半小时，你会？", option("A", "无所谓", 1.0), option("B", "有点不爽", 2.0), option("C", "直接走人", 3.0)),
                question(2, "计划被打乱时你会？", option("A", "随遇而安", 1.0), option("B", "重新安排", 2.0), option("C", "非常焦虑", 3.0)),
            ),
            listOf(
                band(0.0, 3.0, "和平型", "你温和包容，习惯让别人舒服。"),
                band(4.0, 5.0, "完美型", "你对自己和他人都有要求。"),
                band(6.0, 99.0, "挑战型", "你强势果断，讨厌被控制。"),
            ),
        ),
    ),
    Questionnaire(
        5, "爱情控制欲测试", "测测你在感情里的掌控程度", "questionnaire_desire_to_control_in_love", "love_control",
        content(
            "爱情控制欲测试", "sum",
            listOf(
                question(1, "对方没回消息，你会？", option("A", "等着", 0.0), option("B", "连发十条", 5.0)),
                question(2, "对方和异性聊天，你会？", option("A", "不在意", 0.0), option("B", "要看聊天记录", 5.0)),
            ),
            listOf(band(0.0, 4.0, "佛系恋人", "你给对方足够的空间。"), band(5.0, 10.0, "控制狂", "你需要时刻掌握对方的动态。")),
        ),
    ),
    Questionnaire(
        6, "奶茶人格测试", "看看你是哪种口味的社恐", "questionnaire_milk_tea_personality", "smti",
        content(
            "奶茶人格测试", "dimension",
            listOf(
                question(1, "点单时你会？", option("A", "替大家决定", 3.0, attribute = "dom"), option("B", "跟别人一样", 3.0, attribute = "sub")),
                question(2, "店员推荐新品，你？", option("A", "偏不点", 3.0, attribute = "brat"), option("B", "看心情", 3.0, attribute = "sw")),
            ),
        ),
    ),
    Questionnaire(
        13, "荣格八维 MBTI", "从认知功能推导你的 MBTI", "questionnaire_jungian_eight_dimensions", "jung_eight_dimension",
        content(
            "荣格八维 MBTI", "dimension",
            listOf(
                question(1, "你更相信？", option("A", "直觉", 2.0, "NI"), option("B", "可能性", 2.0, "NE"), option("C", "经验", 2.0, "SI")),
                question(2, "你更在意？", option("A", "对错", 2.0, "TI"), option("B", "成效", 2.0, "TE"), option("C", "内心", 2.0, "FI")),
                question(3, "空闲时你会？", option("A", "运动", 2.0, "SE"), option("B", "聊天", 2.0, "FE"), option("C", "发呆", 2.0, "NI")),
            ),
        ),
    ),
    Questionnaire(8, "旧版问卷", "已下线", null, "", content("旧版问卷", "sum", listOf(question(1, "?", option("A", "是", 1.0))))),
    Questionnaire(11, "2026年度标签", "提前预定你 2026 年的年度运势", "questionnaire_2026_tags", "", com.google.gson.JsonPrimitive("use_special_logic")),
)

private val ZODIAC_ANIMALS = listOf("猴", "鸡", "狗", "猪", "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊")

internal fun RouteTable.installEvaluationRoutes(state: BackendState) {
    QuestionnaireBackend.state = state
    // EvaluationApi.getQuestionnaireList -> ApiResponse<List<QuestionnaireDto>>
    get("/api/questionnaire/list") { call ->
        val ev = state.evaluation
        ok(JsonArray().apply {
            QUESTIONNAIRES.forEach { q -> add(questionnaireJson(q, ev, call.me.id, withContent = false)) }
        })
    }

    // EvaluationApi.getQuestionnaireDetails -> ApiResponse<QuestionnaireDto> (with content)
    get("/api/questionnaire/details/{id}") { call ->
        val q = call.pathParams["id"]?.toLongOrNull()?.let(::questionnaire) ?: return@get fail(404, "问卷不存在")
        ok(questionnaireJson(q, state.evaluation, call.me.id, withContent = true))
    }

    // EvaluationApi.submitQuestionnaire: {questionnaireId, userAnswerStep, userAnswer} -> QuestionnaireResultDto
    post("/api/questionnaire/submit") { call ->
        val body = call.jsonBody() ?: return@post fail(400, "请求体必须是 JSON 对象")
        val q = body.get("questionnaireId")?.takeIf { it.isJsonPrimitive }?.asLong?.let(::questionnaire)
            ?: return@post fail(404, "问卷不存在")
        val answer = body.stringOrNull("userAnswer").orEmpty()
        val steps = body.stringOrNull("userAnswerStep").orEmpty()
        val result = try {
            score(q, steps, answer)
        } catch (e: IllegalArgumentException) {
            return@post fail(400, e.message ?: "答案无效")
        }
        val ev = state.evaluation
        val submission = Submission(ev.nextSubmissionId++, call.me.id, q.id, result, steps, answer)
        ev.submissions += submission
        ok(resultJson(submission, ev))
    }

    // EvaluationApi.getSubmissionResult -> QuestionnaireResultDto (with favorited / favoriteId)
    get("/api/questionnaire/submission-result/{id}") { call ->
        val ev = state.evaluation
        val s = ev.submissions.firstOrNull { it.id == call.pathParams["id"]?.toLongOrNull() && it.userId == call.me.id }
            ?: return@get fail(404, "提交记录不存在")
        ok(resultJson(s, ev))
    }

    // QuestionnaireFavoriteApi.createFavorite / UserFavoritesApi.createQuestionnaireFavorite -> Long
    post("/api/questionnaire/favorites") { call ->
        val body = call.jsonBody() ?: return@post fail(400, "请求体必须是 JSON 对象")
        val q = body.get("questionnaireId")?.takeIf { it.isJsonPrimitive }?.asLong?.let(::questionnaire)
            ?: return@post fail(404, "问卷不存在")
        val result = body.stringOrNull("result")?.takeIf { it.isNotBlank() } ?: return@post fail(400, "收藏内容不能为空")
        val ev = state.evaluation
        val fav = QuestionnaireFavorite(ev.nextFavoriteId++, call.me.id, q.id, result, nowText())
        ev.favorites += fav
        ok(fav.id, "收藏成功")
    }

    // UserFavoritesApi.getQuestionnaireFavoritesPage -> {content: [QuestionnaireFavoriteListItem], last}
    get("/api/questionnaire/favorites/page") { call ->
        val mine = state.evaluation.favorites.filter { it.userId == call.me.id }.sortedByDescending { it.id }
        ok(page(mine, call) { favoriteListItem(it) })
    }

    // UserFavoritesApi.getQuestionnaireFavoriteDetail -> the favourite as JSON (result kept as the stored string)
    get("/api/questionnaire/favorites/{id}") { call ->
        val fav = myFavorite(state, call) ?: return@get fail(404, "收藏不存在")
        ok(favoriteListItem(fav).apply { addProperty("favorited", true) })
    }

    // QuestionnaireFavoriteApi.deleteFavorite -> String
    delete("/api/questionnaire/favorites/{id}") { call ->
        val fav = myFavorite(state, call) ?: return@delete fail(404, "收藏不存在")
        state.evaluation.favorites.remove(fav)
        ok("ok", "已取消收藏")
    }
}

/** A page of [items] by the app's page_number (1-based) / page_size: {content, last, totalElements}. */
internal fun <T> page(items: List<T>, call: ApiCall, toJson: (T) -> JsonElement): JsonObject {
    val number = (call.query("page_number") ?: call.query("page"))?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val size = (call.query("page_size") ?: call.query("size"))?.toIntOrNull()?.coerceIn(1, 100) ?: 20
    val from = ((number - 1) * size).coerceAtMost(items.size)
    val to = (from + size).coerceAtMost(items.size)
    return JsonObject().apply {
        add("content", JsonArray().apply { items.subList(from, to).forEach { add(toJson(it)) } })
        addProperty("last", to >= items.size)
        addProperty("totalElements", items.size)
        addProperty("number", number)
    }
}

private fun myFavorite(state: BackendState, call: ApiCall): QuestionnaireFavorite? =
    state.evaluation.favorites.firstOrNull { it.id == call.pathParams["id"]?.toLongOrNull() && it.userId == call.me.id }

internal fun questionnaire(id: Long): Questionnaire? = QUESTIONNAIRES.firstOrNull { it.id == id }

private fun questionnaireJson(q: Questionnaire, ev: EvaluationState, userId: Int, withContent: Boolean) = JsonObject().apply {
    addProperty("id", q.id)
    addProperty("title", q.title)
    addProperty("description", q.description)
    addProperty("coverPath", q.coverPath)
    addProperty("completedSurveyCount", ev.submissions.count { it.questionnaireId == q.id })
    addProperty("questionnaireType", q.type)
    addProperty("latestSubmissionId", ev.submissions.lastOrNull { it.questionnaireId == q.id && it.userId == userId }?.id)
    if (withContent) add("content", q.content.deepCopy())
}

private fun resultJson(s: Submission, ev: EvaluationState) = s.result.deepCopy().apply {
    val fav = ev.favorites.lastOrNull { it.userId == s.userId && it.questionnaireId == s.questionnaireId && sameResult(it.result, s) }
    addProperty("favorited", fav != null)
    addProperty("favoriteId", fav?.id)
}

/** A favourite belongs to a submission when it stores that submission's raw result. */
private fun sameResult(stored: String, s: Submission): Boolean {
    val raw = s.result.get("rawResult") ?: return false
    return runCatching { JsonParser.parseString(stored) == raw }.getOrDefault(false)
}

/** The result's name as the favourite lists show it (from the stored result JSON). */
internal fun resultSummary(f: QuestionnaireFavorite): String? {
    val parsed = runCatching { JsonParser.parseString(f.result) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
    return parsed?.stringOrNull("cognitive_type") ?: parsed?.stringOrNull("typeName")
        ?: parsed?.stringOrNull("resultName") ?: parsed?.stringOrNull("result_name")
}

private fun favoriteListItem(f: QuestionnaireFavorite): JsonObject {
    val q = questionnaire(f.questionnaireId)
    val summary = resultSummary(f)
    return JsonObject().apply {
        addProperty("favoriteId", f.id)
        addProperty("questionnaireId", f.questionnaireId)
        addProperty("questionnaireType", q?.type)
        addProperty("questionnaireTitle", q?.title)
        addProperty("coverPath", q?.coverPath)
        addProperty("createTime", f.createTime)
        addProperty("result", f.result)
        addProperty("resultSummary", summary)
    }
}

/**
 * Scores one submission from the questionnaire's own content. [steps] lists q_ids (empty: the
 * answers are in q_id order, as the app sends for a blank type); [answers] the chosen option
 * indexes (-1: unanswered); a special-logic questionnaire gets {birthday, gender} JSON instead.
 */
internal fun score(q: Questionnaire, steps: String, answers: String): JsonObject {
    if (q.content.isJsonPrimitive) return scoreAnnualLabel(q, answers)
    val content = q.content.asJsonObject
    val questions = content.getAsJsonArray("questions").map { it.asJsonObject }
    val byId = questions.associateBy { it.get("q_id").asInt }
    val answerList = answers.split(",").map { it.trim().toIntOrNull() ?: throw IllegalArgumentException("答案格式错误") }
    val ids = if (steps.isBlank()) byId.keys.sorted() else steps.split(",").map {
        it.trim().toIntOrNull() ?: throw IllegalArgumentException("题号格式错误")
    }
    require(ids.size == answerList.size) { "题号与答案数量不一致" }
    val chosen = ids.zip(answerList).mapNotNull { (qid, idx) ->
        val options = (byId[qid] ?: throw IllegalArgumentException("题目 $qid 不存在")).getAsJsonArray("options")
        when {
            idx == -1 -> null
            idx in 0 until options.size() -> options[idx].asJsonObject
            else -> throw IllegalArgumentException("题目 $qid 的选项 $idx 不存在")
        }
    }
    fun JsonObject.points() = get("score_value")?.asDouble ?: get("score")?.asDouble ?: 0.0
    val out = JsonObject()
    out.addProperty("questionnaireType", q.type)
    when (q.type) {
        "mbti", "jung_eight_dimension" -> {
            val scores = JUNG_TYPES.keys.associateWith { 0 }.toMutableMap()
            chosen.forEach { o -> o.stringOrNull("map")?.let { scores[it] = scores.getValue(it) + o.points().toInt() } }
            val top = scores.entries.maxByOrNull { it.value }!!.key
            val type = JUNG_TYPES.getValue(top)
            val raw = JsonObject().apply {
                addProperty("cognitive_type", type)
                addProperty("result_summary", "你的主导功能是 $top。")
                add("dimension_scores", JsonObject().apply { scores.forEach { (k, v) -> addProperty(k, v) } })
                add("personality_stages", JsonArray())
                add("descriptions", JsonArray().apply {
                    add(JsonObject().apply { addProperty("name", "主导功能"); addProperty("content", top) })
                })
            }
            out.addProperty("personalityType", type)
            out.addProperty("analysis", "你的主导功能是 $top。")
            out.addProperty("resultType", "mbti")
            out.add("rawResult", raw)
        }
        "smti" -> {
            val dims = linkedMapOf("dom" to 0, "sub" to 0, "brat" to 0, "sw" to 0)
            chosen.forEach { o -> o.stringOrNull("attribute")?.let { dims[it] = dims.getValue(it) + o.points().toInt() } }
            val max = questions.size * 3
            val top = dims.entries.maxByOrNull { it.value }!!.key
            val raw = JsonObject().apply {
                addProperty("typeCode", top.uppercase())
                addProperty("typeName", SMTI_TYPES.getValue(top))
                add("dimensionScores", JsonObject().apply { dims.forEach { (k, v) -> addProperty(k, v) } })
                addProperty("heroCaption", "你是${SMTI_TYPES.getValue(top)}奶茶")
                add("progressBars", JsonArray().apply {
                    dims.forEach { (k, v) ->
                        add(JsonObject().apply { addProperty("label", SMTI_TYPES.getValue(k)); addProperty("percent", v * 100 / max) })
                    }
                })
                add("personalityTags", JsonArray().apply { add(SMTI_TYPES.getValue(top)); add("奶茶人格") })
                addProperty("analysis", "在 ${dims.size} 个维度中，你的${SMTI_TYPES.getValue(top)}得分最高。")
            }
            out.addProperty("personalityType", SMTI_TYPES.getValue(top))
            out.addProperty("analysis", raw.stringOrNull("analysis"))
            out.addProperty("resultType", "smti")
            out.add("rawResult", raw)
        }
        else -> {
            val total = chosen.sumOf { it.points() }
            val band = content.getAsJsonArray("results_interpretation").map { it.asJsonObject }.firstOrNull {
                total >= (it.get("threshold_min")?.asDouble ?: Double.NEGATIVE_INFINITY) &&
                    total <= (it.get("threshold_max")?.asDouble ?: Double.POSITIVE_INFINITY)
            } ?: throw IllegalArgumentException("无匹配结果")
            out.addProperty("personalityType", band.stringOrNull("result_name"))
            out.addProperty("analysis", band.stringOrNull("analysis"))
            out.addProperty("resultType", "general")
            out.add("rawResult", JsonObject().apply {
                addProperty("resultName", band.stringOrNull("result_name"))
                addProperty("analysis", band.stringOrNull("analysis"))
                addProperty("score", total)
            })
        }
    }
    return out
}

/** The special-logic questionnaire: the answer is {birthday, gender}; the label follows the birth year. */
private fun scoreAnnualLabel(q: Questionnaire, answer: String): JsonObject {
    val params = runCatching { JsonParser.parseString(answer).asJsonObject }.getOrNull()
        ?: throw IllegalArgumentException("需要生日与性别")
    val year = params.stringOrNull("birthday")?.take(4)?.toIntOrNull() ?: throw IllegalArgumentException("生日格式错误")
    val gender = params.stringOrNull("gender") ?: throw IllegalArgumentException("缺少性别")
    val animal = ZODIAC_ANIMALS[year % 12]
    val label = if (gender == "1") "破浪之$animal" else "逐光之$animal"
    return JsonObject().apply {
        addProperty("personalityType", label)
        addProperty("analysis", "属${animal}的你，2026 年宜主动出击。")
        addProperty("resultType", "annual_label")
        addProperty("questionnaireType", q.type)
        add("rawResult", JsonObject().apply { addProperty("resultName", label); addProperty("year", year) })
    }
}

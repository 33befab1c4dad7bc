// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the list pages of "my" area: the favourites centre
// (UserFavoritesApi: the unified page, count, rename, remove), the daily review cards
// (ProfileApi review-cards page/count), the career-direction cases (CareerDirectionCaseApi) and
// reports (ReportApi, multipart). Review cards and non-questionnaire favourites are made by other
// parts of the server (daily reviews, chat, tasks); ListBackend lets those parts and the tests add them.
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

/** A favourite of another kind than a questionnaire: TASK, DECISION_CARD or CONTENT_MARK (a chat mark). */
internal class UserFavorite(
    val userId: Int,
    val sourceType: String,
    val sourceId: Long,
    val title: String,
    val content: String,
    val subtitle: String?,
    val createdAt: String,
) {
    /** The name the person gave it (rename); null until renamed. */
    var favTitle: String? = null
}

internal class ReviewCard(val id: Long, val userId: Int, val date: String, val dayOfWeek: String?, val content: String, val percent: Int)

/** A report as received: the text parts and the screenshots' sizes. */
data class ReceivedReport(val userId: Int, val fields: Map<String, String>, val screenshotSizes: List<Int>)

internal class ListState {
    val favorites = mutableListOf<UserFavorite>()
    val reviewCards = mutableListOf<ReviewCard>()
    val reports = mutableListOf<ReceivedReport>()
    var nextId = 9001L
}

private val listStates = HashMap<BackendState, ListState>()
internal val BackendState.lists: ListState get() = listStates.getOrPut(this) { ListState() }

/** Server-side producers of favourites and review cards (and the tests, which play them). */
object ListBackend {
    internal var state: BackendState? = null

    private fun <T> withUser(phone: String, block: (BackendState, User) -> T): T = state!!.let { st ->
        synchronized(st) { block(st, checkNotNull(st.userByPhone(phone)) { "no user $phone" }) }
    }

    /** Adds a favourite of [sourceType] for [phone]'s user and returns its source id. */
    fun addFavorite(phone: String, sourceType: String, title: String, content: String, createdAt: String, subtitle: String? = null): Long =
        withUser(phone) { st, user ->
            val id = st.lists.nextId++
            st.lists.favorites += UserFavorite(user.id, sourceType, id, title, content, subtitle, createdAt)
            id
        }

    /** The titles of [phone]'s favourites as the server holds them (the renamed title if any). */
    fun favoriteTitles(phone: String): List<String> = withUser(phone) { st, user ->
        st.lists.favorites.filter { it.userId == user.id }.map { it.favTitle ?: it.title }
    }

    /** Adds the daily review card of [date] ("yyyy.M.d"), [percent] of yesterday's tasks done. */
    fun addReviewCard(phone: String, date: String, content: String, percent: Int, dayOfWeek: String? = null): Long =
        withUser(phone) { st, user ->
            val id = st.lists.nextId++
            st.lists.reviewCards += ReviewCard(id, user.id, date, dayOfWeek, content, percent)
            if (percent >= 100) user.reviewCardsCompleted++
            id
        }

    fun reports(): List<ReceivedReport> = state!!.let { st -> synchronized(st) { st.lists.reports.toList() } }
}

internal fun RouteTable.installListRoutes(state: BackendState) {
    ListBackend.state = state

    // UserFavoritesApi.getFavoritesPage -> {content: [FavoriteContentItem], last}: every kind, newest first
    get("/api/user/favorites/page") { call ->
        ok(page(allFavorites(state, call.me), call) { it })
    }

    // UserFavoritesApi.getFavoritesCount -> Int
    get("/api/user/favorites/count") { call -> ok(allFavorites(state, call.me).size) }

    // Rename: UpdateDecisionCardTitleRequest / UpdateChatFavoriteTitleRequest {title}
    put("/api/user/decision-cards/{id}") { call -> rename(state, call, "DECISION_CARD") }
    put("/api/user/chat-favorites/{id}") { call -> rename(state, call, "CONTENT_MARK") }

    // Remove
    delete("/api/user/decision-cards/{id}/favorite") { call -> remove(state, call, "DECISION_CARD") }
    delete("/api/user/chat-favorites/{id}") { call -> remove(state, call, "CONTENT_MARK") }

    // ProfileApi.getReviewCardsPage -> ReviewCardPageData (Spring-style page)
    get("/api/user/review-cards/page") { call ->
        val mine = state.lists.reviewCards.filter { it.userId == call.me.id }.sortedByDescending { it.id }
        ok(page(mine, call) { card ->
            JsonObject().apply {
                addProperty("id", card.id)
                addProperty("date", card.date)
                addProperty("dayOfWeek", card.dayOfWeek)
                addProperty("reviewContent", card.content)
                addProperty("completionPercentage", card.percent)
            }
        }.apply { addProperty("empty", mine.isEmpty()) })
    }

    // ProfileApi.getReviewCardsCount -> Int
    get("/api/user/review-cards/count") { call -> ok(state.lists.reviewCards.count { it.userId == call.me.id }) }

    // CareerDirectionCaseApi.getById {id} -> CareerDirectionCaseDto
    post("/api/career-direction-cases/get-by-id") { call ->
        val id = call.jsonBody()?.get("id")?.takeIf { it.isJsonPrimitive }?.asLong ?: return@post fail(400, "缺少 id")
        CAREER_CASES[id]?.let { ok(it.deepCopy()) } ?: fail(404, "案例不存在")
    }

    // ReportApi.submitReport: multipart reportType, reason, contentId?, targetUserId?, contentDescription?, screenshots*
    post("/api/reports/submit") { call ->
        val boundary = call.headers["Content-Type"]?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return@post fail(400, "需要 multipart 请求")
        val fields = LinkedHashMap<String, String>()
        val shots = mutableListOf<Int>()
        MultipartReader(Buffer().write(call.bodyBytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val bytes = part.body.readByteArray()
                if (name == "screenshots") shots += bytes.size else fields[name] = String(bytes, Charsets.UTF_8)
            }
        }
        val missing = listOf("reportType", "reason").filter { fields[it].isNullOrBlank() }
        when {
            missing.isNotEmpty() -> fail(400, "缺少字段: ${missing.joinToString()}")
            shots.size > 4 -> fail(400, "截图最多 4 张")
            else -> {
                state.lists.reports += ReceivedReport(call.me.id, fields, shots)
                ok(JsonObject().apply { addProperty("empty", true) }, "举报已提交")
            }
        }
    }
}

/** The unified list: the other kinds plus the questionnaire favourites, newest first. */
private fun allFavorites(state: BackendState, user: User): List<JsonObject> {
    val own = state.lists.favorites.filter { it.userId == user.id }.map { f ->
        JsonObject().apply {
            addProperty("sourceType", f.sourceType)
            addProperty("sourceId", f.sourceId.toString())
            addProperty("createdAt", f.createdAt)
            addProperty("dateDisplay", dateDisplay(f.createdAt))
            addProperty("displayTitle", f.title)
            addProperty("displayContent", f.content)
            addProperty("displaySubtitle", f.subtitle)
            addProperty("favTitle", f.favTitle)
        }
    }
    val questionnaires = state.evaluation.favorites.filter { it.userId == user.id }.map { f ->
        val q = questionnaire(f.questionnaireId)
        JsonObject().apply {
            addProperty("sourceType", "QUESTIONNAIRE")
            addProperty("sourceId", f.id.toString())
            addProperty("createdAt", f.createTime)
            addProperty("dateDisplay", dateDisplay(f.createTime))
            addProperty("displayTitle", q?.title)
            addProperty("displayContent", f.result)
            addProperty("questionnaireId", f.questionnaireId)
            addProperty("questionnaireType", q?.type)
            addProperty("questionnaireTitle", q?.title)
            addProperty("resultSummary", resultSummary(f))
            addProperty("coverPath", q?.coverPath)
        }
    }
    return (own + questionnaires).sortedByDescending { it.stringOrNull("createdAt").orEmpty() }
}

/** "2026-03-05T10:00:00" -> "2026.3.5". */
private fun dateDisplay(createdAt: String): String? {
    val parts = createdAt.take(10).split("-").mapNotNull { it.toIntOrNull() }
    return if (parts.size == 3) parts.joinToString(".") else null
}

private fun findFavorite(state: BackendState, call: ApiCall, sourceType: String): UserFavorite? {
    val id = call.pathParams["id"]?.toLongOrNull() ?: return null
    return state.lists.favorites.firstOrNull { it.userId == call.me.id && it.sourceType == sourceType && it.sourceId == id }
}

private fun rename(state: BackendState, call: ApiCall, sourceType: String): Reply {
    val title = call.jsonBody()?.stringOrNull("title")?.trim()
    if (title.isNullOrEmpty()) return fail(400, "标题不能为空")
    if (title.length > 20) return fail(400, "标题最多 20 个字")
    val fav = findFavorite(state, call, sourceType) ?: return fail(404, "收藏不存在")
    fav.favTitle = title
    return ok(null, "修改成功")
}

private fun remove(state: BackendState, call: ApiCall, sourceType: String): Reply {
    val fav = findFavorite(state, call, sourceType) ?: return fail(404, "收藏不存在")
    state.lists.favorites.remove(fav)
    return ok(null, "已取消收藏")
}

private fun strings(vararg items: String) = JsonArray().apply { items.forEach(::add) }

/** The career-direction cases the server holds (read-only reference data). */
private val CAREER_CASES: Map<Long, JsonObject> = mapOf(
    101L to JsonObject().apply {
        addProperty("id", 101)
        addProperty("scene", "career")
        add("metadata", JsonObject().apply {
            addProperty("scene_category", "职业方向")
            add("specific_decision", strings("考研还是工作"))
            addProperty("summary", "双非本科，在考研和进大厂之间纠结")
            addProperty("title", "放弃保研去大厂")
        })
        add("profile", JsonObject().apply {
            addProperty("gender", "女")
            addProperty("current_age", 24)
            addProperty("school", "某双非大学")
            addProperty("educational", "本科")
            add("params", strings("计算机专业", "绩点 3.6"))
            addProperty("family_background", "普通工薪家庭")
        })
        add("situation", JsonObject().apply {
            addProperty("decision_time", "2022-10")
            addProperty("stage", "大四上学期")
            add("options", strings("考研", "进大厂"))
            addProperty("external_pressure", "父母希望继续读书")
        })
        add("logic", JsonObject().apply {
            addProperty("final_choice", "进大厂")
            addProperty("core_consideration", "更想尽早经济独立")
        })
        add("actions", strings("刷题三个月", "拿到两个实习"))
        add("result", JsonObject().apply {
            addProperty("time_since", "两年")
            addProperty("current_status", "已转正并晋升")
            addProperty("review", "不后悔，但会更早规划")
        })
    },
)

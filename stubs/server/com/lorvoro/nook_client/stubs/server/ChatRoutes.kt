// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the chat (the NOOK chatbox). Its state: the chat
// contexts handed out over the agent WebSocket with their messages, uploaded images and the
// decision cards the chat issued. HTTP: image upload (ImageUploadApi) and the images it serves,
// the chat history (ChatHistoryApi), the guide chips (GuideTypesApi) and adding favourites
// (ChatFavoriteApi; the favourites centre in ListRoutes lists and removes them). The AI behind the
// chat can't be rebuilt: [composeReply] builds each reply from what the user sent (see AgentSocket
// for the frames that stream it), or answers with the card a test gives (ChatBackend.answerNextWith).
// A plan card (type 2) it sent is kept, and the user's answer to it (UserTaskPersonalApi
// refresh-status: accept adds its tasks, replan discards it) is handled here.
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import java.time.LocalDateTime

/** One chat context: its owner, its messages (oldest first, in the history API's shape). */
internal class ChatContext(val id: String, val userId: Int) {
    val messages = mutableListOf<JsonObject>()
    var closed = false
    /** Bumped by StopDialogue/CleanContext; a stream that sees another value stops. */
    var streamGeneration = 0
    /** User text behind each suggestion card (by the card's message id) and how often it was refreshed. */
    val cardSources = HashMap<String, Pair<String, Int>>()
}

/** A decision (strategy-plan item) the chat issued; favouriting names it by [id]. */
internal class IssuedDecision(val id: Int, val userId: Int, val plan: String, val content: String)

/** A plan (timeline card data) the chat sent to [userId]; accepting it adds its tasks once. */
internal class IssuedPlan(val userId: Int, val data: JsonObject) {
    var accepted = false
}

internal class ChatState {
    val plans = HashMap<String, IssuedPlan>()
    val contexts = LinkedHashMap<String, ChatContext>()
    val images = HashMap<String, ByteArray>()
    val decisions = HashMap<Int, IssuedDecision>()
    var nextMessage = 1
    var nextImage = 1
    var nextDecision = 501
}

private val chatStates = HashMap<BackendState, ChatState>()
internal val BackendState.chat: ChatState get() = chatStates.getOrPut(this) { ChatState() }

/** The guide chips: type, the agent mode a send carries, the chip's label. */
private val GUIDE_TYPES = listOf(
    Triple("decision", "decision", "决策建议"),
    Triple("suggestion", "suggestion", "灵感建议"),
)

/** A reply: its Markdown text (empty for a card-only reply) and its card metadata (null: none). */
internal class ChatReply(val text: String, val metadata: JsonObject?, val thinking: String = "")

/** Options of an "A 还是 B" question, without the question mark. */
internal fun choicesIn(text: String): List<String> =
    text.trim().trimEnd('？', '?', '。').split("还是").map { it.trim() }.filter { it.isNotEmpty() }

internal fun suggestionItems(text: String, round: Int): JsonArray {
    val topic = text.take(12)
    val pool = listOf("把「$topic」拆成三步", "「$topic」的第一步做什么", "做「$topic」时要注意什么", "给「$topic」定个时间", "「$topic」怎样坚持下去")
    return JsonArray().apply {
        for (i in 0 until 3) add(JsonObject().apply {
            addProperty("content", pool[(round * 3 + i) % pool.size])
            addProperty("jump_url", "jumpUrl:sendMessage")
        })
    }
}

/**
 * The reply to [text] with [images] pictures in [mode]: it says back what was received, in
 * Markdown; "A 还是 B" gets a decision card with those options. Mode "decision" answers with a
 * strategy-plan card alone (its items can be favourited), mode "suggestion" with a suggestion list.
 */
internal fun ChatState.composeReply(userId: Int, text: String, images: Int, mode: String?, replyId: String): ChatReply {
    ChatBackend.nextCard?.let { (card, thinking) ->
        ChatBackend.nextCard = null
        val data = card.getAsJsonObject("data")
        val phaseId = data?.stringOrNull("phaseId")
        if (card.get("cardType")?.asInt == 2 && phaseId != null) plans[phaseId] = IssuedPlan(userId, data.deepCopy())
        return ChatReply("", card, thinking)
    }
    val lines = mutableListOf("**收到**：${text.ifBlank { "（图片）" }}", "")
    lines += "- 字数：${text.length}"
    if (images > 0) lines += "- 图片：$images 张"
    val choices = choicesIn(text)
    val metadata = when {
        mode == "decision" -> JsonObject().apply {
            addProperty("cardType", 9)
            add("data", JsonObject().apply {
                addProperty("question", text)
                add("decisions", JsonArray().apply {
                    for (plan in choices.ifEmpty { listOf(text) }) {
                        val d = IssuedDecision(nextDecision++, userId, plan, "先试一周「$plan」，再看感受")
                        decisions[d.id] = d
                        add(JsonObject().apply {
                            addProperty("id", d.id)
                            addProperty("plan", d.plan)
                            addProperty("content", d.content)
                            addProperty("isFavorite", false)
                        })
                    }
                })
            })
        }
        mode == "suggestion" -> JsonObject().apply {
            addProperty("cardType", 6)
            addProperty("messageId", replyId)
            add("data", JsonObject().apply { add("card_item_list", suggestionItems(text, 0)) })
        }
        choices.size >= 2 -> JsonObject().apply {
            addProperty("cardType", 10)
            add("data", JsonObject().apply {
                addProperty("isMultiple", false)
                add("items", JsonArray().apply {
                    choices.forEachIndexed { i, c ->
                        add(JsonObject().apply {
                            addProperty("label", ('A' + i).toString())
                            addProperty("content", c)
                        })
                    }
                })
            })
        }
        else -> null
    }
    if (choices.size >= 2) lines += "- 选项：${choices.joinToString(" / ")}"
    return ChatReply(if (mode == "decision" || mode == "suggestion") "" else lines.joinToString("\n"), metadata)
}

/** What tests play of the chat's server side: messages said in a context before (its history). */
object ChatBackend {
    internal var state: BackendState? = null

    /** While true, replies stop streaming after their first piece (as a slow model would), until set back. */
    @Volatile var holdReplies = false

    /** The AI's answer to the next message (the model can't be rebuilt): a card and the thinking before it. */
    @Volatile internal var nextCard: Pair<JsonObject, String>? = null

    /** The next reply is [card] (metadata {cardType, data}), after [thinking] streamed as thinking chunks. */
    fun answerNextWith(card: JsonObject, thinking: String = "") {
        nextCard = card to thinking
    }

    /** Adds a message of [role] ("user" or "assistant") with [text] to [contextId]'s history. */
    fun addHistory(contextId: String, role: String, text: String) = state!!.let { st ->
        synchronized(st) {
            val context = checkNotNull(st.chat.contexts[contextId]) { "no context $contextId" }
            context.messages += JsonObject().apply {
                addProperty("messageId", "m_${st.chat.nextMessage++}")
                addProperty("role", role)
                add("contentParts", JsonArray().apply {
                    add(JsonObject().apply { addProperty("type", "text"); addProperty("text", text) })
                })
                addProperty("createdAt", System.currentTimeMillis())
            }
        }
    }
}

internal fun RouteTable.installChatRoutes(state: BackendState) {
    ChatBackend.state = state
    // ImageUploadApi.uploadImage: multipart part "file" -> {code, message, data: {imageUrl}}
    post("/api/file/upload/image") { call ->
        val type = call.headers["Content-Type"]?.toMediaTypeOrNull()
        val boundary = type?.parameter("boundary") ?: return@post fail(400, "需要 multipart 请求")
        var bytes: ByteArray? = null
        MultipartReader(Buffer().write(call.bodyBytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (Regex("name=\"file\"").containsMatchIn(disposition)) bytes = part.body.readByteArray()
            }
        }
        val image = bytes?.takeIf { it.isNotEmpty() } ?: return@post fail(400, "缺少图片文件")
        val name = "img_${state.chat.nextImage++}.jpg"
        state.chat.images[name] = image
        ok(JsonObject().apply { addProperty("imageUrl", call.baseUrl + "api/file/images/" + name) }, "上传成功")
    }

    // The uploaded images, as the image URLs point to them.
    get("/api/file/images/{name}", Auth.NONE) { call ->
        state.chat.images[call.pathParams["name"]]?.let { Reply.Raw(200, "image/jpeg", it) }
            ?: Reply.Envelope(404, "图片不存在", null, httpStatus = 404)
    }

    // ChatHistoryApi.getHistory -> {contextId, messages (newest first), nextCursor, hasMore}
    get("/api/tasks/agent/chatbox/history") { call ->
        val context = state.chat.contexts[call.query("contextId")]
            ?.takeIf { it.userId == call.me.id } ?: return@get fail(404, "会话不存在")
        val cursor = call.query("cursor")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = call.query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 10
        val newestFirst = context.messages.asReversed()
        val page = newestFirst.drop(cursor).take(limit)
        ok(JsonObject().apply {
            addProperty("contextId", context.id)
            add("messages", JsonArray().apply { page.forEach { add(it.deepCopy()) } })
            addProperty("nextCursor", cursor + page.size)
            addProperty("hasMore", cursor + page.size < newestFirst.size)
        })
    }

    // GuideTypesApi.getGuideTypes -> [GuideTypeItem {type, mode, prompt}]
    get("/api/tasks/agent/chatbox/guide-types") { _ ->
        ok(GUIDE_TYPES.map { (type, mode, prompt) -> mapOf("type" to type, "mode" to mode, "prompt" to prompt) })
    }

    // UserTaskPersonalApi.refreshStatus: the answer to a plan the chat sent. status 1 adds its
    // tasks (day N on seriesStartDate + N - 1, today when absent), status 2 discards it (replan).
    put("/api/user-tasks-personal/refresh-status") { call ->
        val phaseId = call.query("phaseId")
        val plan = phaseId?.let { state.chat.plans[it] }?.takeIf { it.userId == call.me.id }
            ?: return@put fail(404, "计划不存在")
        if (plan.accepted) return@put fail(400, "计划已添加")
        when (call.query("status")) {
            "1" -> {
                val start = call.query("seriesStartDate")?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() }
                    ?: java.time.LocalDate.now()
                for (day in plan.data.getAsJsonArray("days") ?: JsonArray()) {
                    val d = day.asJsonObject
                    for (t in d.getAsJsonArray("tasks") ?: JsonArray()) {
                        val task = t.asJsonObject
                        val reward = task.getAsJsonArray("rewards")?.let { rs ->
                            JsonArray().apply { rs.forEach { r -> add(JsonObject().apply {
                                addProperty("type", r.asJsonObject.stringOrNull("rewardType"))
                                add("amount", r.asJsonObject.get("amount"))
                            }) } }.toString()
                        }
                        HomeBackend.addPlanTask(call.me.phone, phaseId, phaseId, plan.data.stringOrNull("title").orEmpty(),
                            task.stringOrNull("desc").orEmpty(), start.plusDays(d.get("day").asLong - 1), reward)
                    }
                }
                plan.accepted = true
            }
            "2" -> state.chat.plans.remove(phaseId)
            else -> return@put fail(400, "status 无效")
        }
        ok(null)
    }

    // ChatFavoriteApi.addFavorite: {content, title?} -> a CONTENT_MARK favourite
    post("/api/user/chat-favorites") { call ->
        val body = call.jsonBody()
        val content = body?.stringOrNull("content")?.trim()
        if (content.isNullOrEmpty()) return@post fail(400, "收藏内容不能为空")
        val title = body.stringOrNull("title")?.trim()?.takeIf { it.isNotEmpty() } ?: content.lineSequence().first().take(20)
        val id = state.lists.nextId++
        state.lists.favorites += UserFavorite(call.me.id, "CONTENT_MARK", id, title, content, null, now())
        ok(id, "收藏成功")
    }

    // ChatFavoriteApi.favoriteDecisionCard: a decision the chat issued to this user -> DECISION_CARD
    post("/api/user/decision-cards/{id}/favorite") { call ->
        val id = call.pathParams["id"]?.toIntOrNull()
        val decision = state.chat.decisions[id]?.takeIf { it.userId == call.me.id }
            ?: return@post fail(404, "决策卡片不存在")
        if (state.lists.favorites.any { it.userId == call.me.id && it.sourceType == "DECISION_CARD" && it.sourceId == decision.id.toLong() }) {
            return@post fail(400, "已收藏")
        }
        state.lists.favorites += UserFavorite(call.me.id, "DECISION_CARD", decision.id.toLong(), decision.plan, decision.content, null, now())
        ok(null, "收藏成功")
    }
}

private fun now(): String = LocalDateTime.now().withNano(0).toString()

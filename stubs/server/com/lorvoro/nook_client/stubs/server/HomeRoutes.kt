// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the home area. Personal tasks (UserTaskPersonalApi:
// by date, date range, create, edit, complete/abandon, delete, favourite, feelings, past-incomplete
// and move-to-today, week stats), the talent/energy values (TalentApi, grown by the rewards of
// completed tasks) and today's goal suggestions (GoalSuggestionApi). Plans come from the agent in
// the real product; [HomeBackend.addPlanTask] lets the runner and the tests place plan tasks the
// way the agent would.
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** One personal task as the server holds it; phaseId "-1" marks a task made by hand (no plan). */
internal class PersonalTask(val id: Long, val userId: Int, var title: String, var date: LocalDate) {
    var planId = "-1"
    var phaseId = "-1"
    var phaseTitle = ""
    var phaseStart: LocalDate? = null
    var phaseEnd: LocalDate? = null
    var desc: String? = null
    var benefits: String? = null
    /** JSON list of {type, amount}, e.g. [{"type":"grow_sport","amount":3}]. */
    var reward: String? = null
    var estimatedDuration: String? = null
    var reminderAt: String? = null
    var respecifiedAt: String? = null
    /** 0 not started, 2 completed, 4 abandoned. */
    var status = 0
    var comment: String? = null
    var commentImg: String? = null
    var favorited = false
    var deleted = false
    val createdAt: String = LocalDateTime.now().withNano(0).toString()
    var updatedAt: String = createdAt
}

/** The talent base made by POST api/talent/genUserTalent from birthday, place and gender. */
internal class TalentBase(val birthday: String?, val addr: String?, val gender: Int?, val grow: Map<String, Int>)

/** The home area's state; every access holds the monitor of the shared [BackendState]. */
internal class HomeState {
    val tasks = LinkedHashMap<Long, PersonalTask>()
    var nextTaskId = 5001L
    val talents = HashMap<Int, TalentBase>()
    /** Goal suggestions handed out today per user, newest batch last. */
    val suggestionBatches = HashMap<Int, Int>()
    var nextSuggestionId = 9001L

    fun tasksOf(userId: Int): List<PersonalTask> = tasks.values.filter { it.userId == userId && !it.deleted }
}

private val DIMENSIONS = listOf("wealth", "emotion", "social", "art", "diet", "sport")
private val DIMENSION_NAMES = mapOf(
    "wealth" to "财富", "emotion" to "感情", "social" to "社交", "art" to "艺术", "diet" to "饮食", "sport" to "运动",
)

/** Goals the suggestion service proposes, in turn. */
private val GOAL_POOL = listOf(
    "每天早起30分钟，坚持一个月" to "🌅", "三个月内跑完第一个10公里" to "🏃", "读完一本专业书并写读书笔记" to "📚",
    "学会做十道家常菜" to "🍳", "每周和一位老朋友联系" to "☎️", "存下本月收入的20%" to "💰",
    "每天练习素描15分钟" to "🎨", "每晚11点前睡觉" to "🌙", "两个月学会基础吉他" to "🎸",
)

private var home: HomeState? = null
private var homeLock: Any = Any()

internal fun RouteTable.installHomeRoutes(state: BackendState) {
    val h = HomeState()
    home = h
    homeLock = state

    // ---- personal tasks ----
    get("/api/user-tasks-personal/by-date") { call ->
        val date = call.query("date")?.let(::parseDate) ?: return@get fail(400, "date 格式应为 yyyy-MM-dd")
        val mine = h.tasksOf(call.me.id)
        val yesterdayDone = mine.filter { it.phaseId != "-1" && it.date == date.minusDays(1) }
            .groupBy { it.phaseId }
            .filterValues { tasks -> tasks.all { it.status == 2 || it.status == 4 } && tasks.any { it.status == 2 } }
            .map { (_, tasks) -> phaseJson(tasks.first(), date.minusDays(1), emptyList()) }
        ok(JsonObject().apply {
            add("phases", JsonArray().apply { phasesOn(mine, date).forEach(::add) })
            add("yesterdayCompleted", JsonArray().apply { yesterdayDone.forEach(::add) })
        })
    }

    get("/api/user-tasks-personal/date-range") { call ->
        val dates = h.tasksOf(call.me.id).map { it.date }
        ok(JsonObject().apply {
            addProperty("startDate", dates.minOrNull()?.toString())
            addProperty("endDate", dates.maxOrNull()?.toString())
        })
    }

    get("/api/user-tasks-personal/week-stats") { call ->
        val monday = LocalDate.now().with(DayOfWeek.MONDAY)
        val mine = h.tasksOf(call.me.id)
        ok(JsonObject().apply {
            add("dailyCompletion", JsonArray().apply {
                for (i in 0L until 7L) {
                    val day = monday.plusDays(i)
                    val onDay = mine.filter { it.date == day }
                    val percent = if (onDay.isEmpty()) 0.0 else onDay.count { it.status == 2 } * 100.0 / onDay.size
                    add(JsonObject().apply {
                        addProperty("date", day.toString())
                        addProperty("completionPercent", percent)
                    })
                }
            })
        })
    }

    get("/api/user-tasks-personal/past-incomplete") { call ->
        val today = LocalDate.now()
        val pending = h.tasksOf(call.me.id).filter { it.date.isBefore(today) && it.status == 0 }
        ok(JsonObject().apply {
            addProperty("total_count", pending.size)
            add("groups", JsonArray().apply {
                pending.groupBy { it.date }.toSortedMap().forEach { (date, tasks) ->
                    add(JsonObject().apply {
                        addProperty("effective_date", date.toString())
                        add("tasks", JsonArray().apply { tasks.forEach { add(pastTaskJson(it)) } })
                    })
                }
            })
        })
    }

    post("/api/user-tasks-personal/past-incomplete/move-to-today") { call ->
        val ids = call.jsonBody()?.get("taskIds")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { runCatching { it.asLong }.getOrNull() }
        if (ids.isNullOrEmpty()) return@post fail(400, "taskIds 不能为空")
        val today = LocalDate.now()
        val tasks = ids.map { id -> h.tasks[id]?.takeIf { it.userId == call.me.id && !it.deleted } ?: return@post fail(404, "任务不存在: $id") }
        if (tasks.any { !it.date.isBefore(today) || it.status != 0 }) return@post fail(400, "只能移动过去未完成的任务")
        tasks.forEach {
            it.date = today
            it.respecifiedAt = LocalDateTime.now().withNano(0).toString()
            it.reminderAt = it.reminderAt?.let { at -> moveReminderTo(at, today) }
            touch(it)
        }
        ok(tasks.size)
    }

    post("/api/user-tasks-personal/manual") { call ->
        val body = call.jsonBody() ?: return@post fail(400, "请求体必须是 JSON 对象")
        val title = body.stringOrNull("taskTitle")?.trim()
        if (title.isNullOrEmpty()) return@post fail(400, "任务标题不能为空")
        val date = body.stringOrNull("taskDate")?.let(::parseDate) ?: return@post fail(400, "taskDate 格式应为 yyyy-MM-dd")
        val duration = body.stringOrNull("estimatedDuration")
        if (duration != null && !validDuration(duration)) return@post fail(400, "estimatedDuration 无效")
        val reminder = body.stringOrNull("reminderAt")
        if (reminder != null && parseDateTime(reminder) == null) return@post fail(400, "reminderAt 无效")
        val task = PersonalTask(h.nextTaskId++, call.me.id, title, date).apply {
            estimatedDuration = duration
            reminderAt = reminder
            reward = """[{"type":"energy","amount":1}]"""
        }
        h.tasks[task.id] = task
        ok(task.id, "创建成功")
    }

    put("/api/user-tasks-personal/user-update/{taskId}") { call ->
        val task = ownTask(h, call) ?: return@put fail(404, "任务不存在")
        val body = call.jsonBody() ?: return@put fail(400, "请求体必须是 JSON 对象")
        body.stringOrNull("taskTitle")?.let { if (it.isBlank()) return@put fail(400, "任务标题不能为空") }
        val date = body.stringOrNull("taskDate")?.let { parseDate(it) ?: return@put fail(400, "taskDate 无效") }
        val duration = body.stringOrNull("estimatedDuration")
        if (!duration.isNullOrEmpty() && !validDuration(duration)) return@put fail(400, "estimatedDuration 无效")
        val reminder = body.stringOrNull("reminderAt")
        if (!reminder.isNullOrEmpty() && parseDateTime(reminder) == null) return@put fail(400, "reminderAt 无效")
        body.stringOrNull("taskTitle")?.let { task.title = it.trim() }
        date?.let {
            task.date = it
            task.reminderAt = task.reminderAt?.let { at -> moveReminderTo(at, it) }
        }
        duration?.let { task.estimatedDuration = it.ifEmpty { null } }
        reminder?.let { task.reminderAt = it.ifEmpty { null } }
        body.stringOrNull("respecifiedAt")?.let { task.respecifiedAt = it }
        body.get("taskStatus")?.takeIf { !it.isJsonNull }?.let { task.status = it.asInt }
        touch(task)
        ok(null, "更新成功")
    }

    put("/api/user-tasks-personal/update/{id}") { call ->
        val task = h.tasks[call.pathParams["id"]?.toLongOrNull()]?.takeIf { it.userId == call.me.id && !it.deleted }
            ?: return@put fail(404, "任务不存在")
        val body = call.jsonBody() ?: return@put fail(400, "请求体必须是 JSON 对象")
        task.comment = body.stringOrNull("taskComment")
        task.commentImg = body.stringOrNull("taskCommentImg")?.ifBlank { null }
        touch(task)
        ok(null, "保存成功")
    }

    post("/api/user-tasks-personal/complete") { call ->
        val body = call.jsonBody() ?: return@post fail(400, "请求体必须是 JSON 对象")
        val id = body.get("id")?.takeIf { !it.isJsonNull }?.asLong ?: return@post fail(400, "id 不能为空")
        val task = h.tasks[id]?.takeIf { it.userId == call.me.id && !it.deleted } ?: return@post fail(404, "任务不存在")
        val status = body.get("status")?.takeIf { !it.isJsonNull }?.asInt ?: 2
        if (status != 2 && status != 4) return@post fail(400, "status 只能为 2（完成）或 4（放弃）")
        if (task.status != 0) return@post fail(400, if (task.status == 2) "任务已完成" else "任务已放弃")
        task.status = status
        body.stringOrNull("taskComment")?.takeIf { it.isNotBlank() }?.let { task.comment = it }
        touch(task)
        ok(null, if (status == 2) "任务已完成" else "任务已放弃")
    }

    get("/api/user-tasks-personal/{taskId}") { call ->
        val task = ownTask(h, call) ?: return@get fail(404, "任务不存在")
        ok(detailJson(task))
    }

    // UserTaskPersonalApi.deletePersonalTask (POST to the bare task path)
    post("/api/user-tasks-personal/{taskId}") { call ->
        val task = ownTask(h, call) ?: return@post fail(404, "任务不存在")
        task.deleted = true
        touch(task)
        ok(null, "删除成功")
    }

    delete("/api/user-tasks-personal/phase/{phaseId}") { call ->
        val phaseId = call.pathParams.getValue("phaseId")
        val tasks = h.tasksOf(call.me.id).filter { it.phaseId == phaseId && phaseId != "-1" }
        if (tasks.isEmpty()) return@delete fail(404, "计划阶段不存在")
        tasks.forEach { it.deleted = true; touch(it) }
        ok(null, "删除成功")
    }

    post("/api/user-tasks-personal/{taskId}/favorite") { call ->
        val task = ownTask(h, call) ?: return@post fail(404, "任务不存在")
        task.favorited = true
        ok(null, "收藏成功")
    }

    delete("/api/user-tasks-personal/{taskId}/favorite") { call ->
        val task = ownTask(h, call) ?: return@delete fail(404, "任务不存在")
        if (!task.favorited) return@delete fail(400, "未收藏")
        task.favorited = false
        ok(null, "已取消收藏")
    }

    // ---- talent / energy ----
    post("/api/talent/genUserTalent") { call ->
        val body = call.jsonBody() ?: JsonObject()
        val old = h.talents[call.me.id]
        val birthday = body.stringOrNull("birthday") ?: old?.birthday ?: call.me.profile.stringOrNull("birthday")
        val addr = body.stringOrNull("addr") ?: old?.addr ?: call.me.profile.stringOrNull("birthplace")
        val gender = body.get("gender")?.takeIf { !it.isJsonNull }?.asInt ?: old?.gender
            ?: call.me.profile.get("gender")?.takeIf { !it.isJsonNull }?.asInt
        if (birthday == null && addr == null && gender == null) return@post talentReply(400, null)
        // Each dimension's base comes from the birth data: the same input gives the same talent.
        val seed = "$birthday|$addr|$gender"
        val grow = DIMENSIONS.associateWith { dim -> 10 + Math.floorMod((seed + dim).hashCode(), 41) }
        h.talents[call.me.id] = TalentBase(birthday, addr, gender, grow)
        talentReply(200, talentJson(h, call.me))
    }

    get("/api/talent/userTalent") { call -> talentReply(200, talentJson(h, call.me)) }

    // ---- goal suggestions ----
    get("/api/user/suggestions/today") { call ->
        val refresh = call.query("refresh")?.toLongOrNull() ?: 0L
        val batch = (h.suggestionBatches[call.me.id] ?: 0).let { if (refresh > 0) it + 1 else it }
        h.suggestionBatches[call.me.id] = batch
        // Goals the user already has as plans are not proposed again.
        val taken = h.tasksOf(call.me.id).map { it.phaseTitle }.toSet()
        val pool = GOAL_POOL.filter { it.first !in taken }
        val list = JsonArray()
        for (i in 0 until minOf(3, pool.size)) {
            val (text, icon) = pool[(batch * 3 + i) % pool.size]
            list.add(JsonObject().apply {
                addProperty("id", h.nextSuggestionId++)
                addProperty("contextId", null as String?)
                addProperty("messageId", null as String?)
                addProperty("requestId", null as String?)
                addProperty("icon", icon)
                addProperty("content", text)
                addProperty("isValid", true)
                addProperty("isUsed", false)
                addProperty("createdAt", LocalDateTime.now().withNano(0).toString())
            })
        }
        ok(list)
    }

    // The emoji (player avatar) info and history are served with their generation in ProfileRoutes.kt.
}

/** For the runner and the tests: what the agent does when a plan is accepted, and a look at the tasks. */
object HomeBackend {
    /** Adds one plan task for the user of [phone] on [date]; returns its id. [reward] is the taskReward JSON. */
    fun addPlanTask(
        phone: String,
        planId: String,
        phaseId: String,
        phaseTitle: String,
        title: String,
        date: LocalDate = LocalDate.now(),
        reward: String? = """[{"type":"grow_sport","amount":3},{"type":"grow_emotion","amount":2}]""",
        desc: String? = null,
    ): Long = locked {
        val h = checkNotNull(home)
        val user = checkNotNull(NookBackend.userByPhone(phone)) { "no user $phone" }
        val task = PersonalTask(h.nextTaskId++, user.userId, title, date).apply {
            this.planId = planId
            this.phaseId = phaseId
            this.phaseTitle = phaseTitle
            this.reward = reward
            this.desc = desc
        }
        h.tasks[task.id] = task
        val phase = h.tasks.values.filter { it.phaseId == phaseId && it.userId == user.userId }
        phase.forEach { t -> t.phaseStart = phase.minOf { it.date }; t.phaseEnd = phase.maxOf { it.date } }
        task.id
    }

    /** The task as the server holds it, as the JSON GET api/user-tasks-personal/{id} answers (deleted ones too). */
    fun task(id: Long): JsonObject? = locked {
        home?.tasks?.get(id)?.let { detailJson(it).apply { addProperty("deleted", it.deleted) } }
    }

    /** Ids of the user's tasks that are not deleted, oldest first. */
    fun taskIds(phone: String): List<Long> = locked {
        val user = NookBackend.userByPhone(phone)
        if (user == null) emptyList() else home?.tasksOf(user.userId)?.map { it.id }.orEmpty()
    }

    /** Starts the server first, so the home state exists and is guarded by the server's lock. */
    private fun <T> locked(block: () -> T): T {
        NookBackend.apiUrl
        return synchronized(homeLock, block)
    }
}

private fun ownTask(h: HomeState, call: ApiCall): PersonalTask? =
    h.tasks[call.pathParams["taskId"]?.toLongOrNull()]?.takeIf { it.userId == call.me.id && !it.deleted }

private fun touch(task: PersonalTask) {
    task.updatedAt = LocalDateTime.now().withNano(0).toString()
}

private fun parseDate(text: String): LocalDate? = runCatching { LocalDate.parse(text.trim()) }.getOrNull()

private fun parseDateTime(text: String): LocalDateTime? =
    runCatching { LocalDateTime.parse(text.trim(), DateTimeFormatter.ISO_LOCAL_DATE_TIME) }.getOrNull()

private fun moveReminderTo(at: String, date: LocalDate): String? =
    parseDateTime(at)?.let { LocalDateTime.of(date, it.toLocalTime()).toString() }

/** "25min", "2h", "1h5min": 5 to 1440 minutes. */
private fun validDuration(text: String): Boolean {
    val m = Regex("^(?:(\\d+)h)?(?:(\\d+)min)?$").matchEntire(text.trim()) ?: return false
    if (m.groupValues[1].isEmpty() && m.groupValues[2].isEmpty()) return false
    val minutes = (m.groupValues[1].toIntOrNull() ?: 0) * 60 + (m.groupValues[2].toIntOrNull() ?: 0)
    return minutes in 1..1440
}

private fun phasesOn(mine: List<PersonalTask>, date: LocalDate): List<JsonObject> =
    mine.filter { it.date == date }
        .groupBy { it.phaseId }
        .map { (_, tasks) -> phaseJson(tasks.first(), date, tasks) }

private fun phaseJson(first: PersonalTask, date: LocalDate, tasks: List<PersonalTask>) = JsonObject().apply {
    addProperty("planId", first.planId)
    addProperty("phaseId", first.phaseId)
    addProperty("phaseTitle", first.phaseTitle)
    val start = first.phaseStart
    val end = first.phaseEnd
    // "day/total" of the phase, e.g. "3/21".
    addProperty(
        "currentDay",
        if (start == null || end == null) "" else "${ChronoUnit.DAYS.between(start, date) + 1}/${ChronoUnit.DAYS.between(start, end) + 1}",
    )
    addProperty("phaseStart", start?.toString())
    addProperty("phaseEnd", end?.toString())
    add("taskList", JsonArray().apply {
        tasks.forEach { t ->
            add(JsonObject().apply {
                addProperty("taskId", t.id)
                addProperty("taskTitle", t.title)
                addProperty("taskDesc", t.desc)
                addProperty("taskBenefits", t.benefits)
                addProperty("taskReward", t.reward)
                addProperty("taskStatus", t.status)
                addProperty("estimatedDuration", t.estimatedDuration)
                addProperty("reminderAt", t.reminderAt)
            })
        }
    })
}

private fun pastTaskJson(t: PersonalTask) = JsonObject().apply {
    addProperty("task_id", t.id)
    addProperty("plan_id", t.planId)
    addProperty("phase_id", t.phaseId)
    addProperty("phase_title", t.phaseTitle)
    addProperty("task_title", t.title)
    addProperty("task_date", t.date.toString())
    addProperty("respecified_at", t.respecifiedAt)
    addProperty("reminder_at", t.reminderAt)
    addProperty("task_status", t.status)
    addProperty("select_status", 1)
}

private fun detailJson(t: PersonalTask) = JsonObject().apply {
    addProperty("id", t.id)
    addProperty("planId", t.planId)
    addProperty("phaseId", t.phaseId)
    addProperty("phaseTitle", t.phaseTitle)
    addProperty("phaseStart", t.phaseStart?.toString())
    addProperty("phaseEnd", t.phaseEnd?.toString())
    addProperty("userId", t.userId)
    addProperty("taskTitle", t.title)
    addProperty("taskDesc", t.desc)
    addProperty("taskDate", t.date.toString())
    addProperty("reminderAt", t.reminderAt)
    addProperty("taskReward", t.reward)
    addProperty("taskBenefits", t.benefits)
    addProperty("taskStatus", t.status)
    addProperty("taskComment", t.comment)
    addProperty("taskCommentImg", t.commentImg)
    addProperty("estimatedDuration", t.estimatedDuration)
    addProperty("deleteFlag", if (t.deleted) 1 else 0)
    addProperty("createdAt", t.createdAt)
    addProperty("updatedAt", t.updatedAt)
    addProperty("isFavorited", t.favorited)
    addProperty("isPosted", !t.comment.isNullOrBlank())
}

/** Rewards the user earned per dimension from completed tasks ("grow_x" types; other types count toward the total only). */
private fun earned(h: HomeState, user: User): Pair<Map<String, Int>, Int> {
    val per = HashMap<String, Int>()
    var total = 0
    h.tasksOf(user.id).filter { it.status == 2 }.forEach { t ->
        val list = t.reward?.let { runCatching { JsonParser.parseString(it) }.getOrNull() }
            ?.takeIf(JsonElement::isJsonArray)?.asJsonArray ?: return@forEach
        list.filter { it.isJsonObject }.map { it.asJsonObject }.forEach { item ->
            val amount = item.get("amount")?.takeIf { !it.isJsonNull }?.asDouble?.toInt() ?: 0
            val type = (item.stringOrNull("type") ?: item.stringOrNull("rewardType")).orEmpty().removePrefix("grow_")
            total += amount
            if (type in DIMENSIONS) per[type] = (per[type] ?: 0) + amount
        }
    }
    return per to total
}

private fun talentJson(h: HomeState, user: User): JsonObject {
    val base = h.talents[user.id]
    val (per, earnedTotal) = earned(h, user)
    val grow = DIMENSIONS.associateWith { (base?.grow?.get(it) ?: 0) + (per[it] ?: 0) }
    return JsonObject().apply {
        addProperty("userId", user.id)
        addProperty("birthday", base?.birthday)
        DIMENSIONS.forEach { addProperty("grow" + it.replaceFirstChar(Char::uppercase), grow.getValue(it).toDouble()) }
        addProperty("growTotal", ((base?.grow?.values?.sum() ?: 0) + earnedTotal).toDouble())
        val sum = grow.values.sum().coerceAtLeast(1)
        add("talent_desc", JsonArray().apply {
            grow.entries.sortedByDescending { it.value }.take(2).forEach { (dim, value) ->
                add(JsonObject().apply {
                    addProperty("title", DIMENSION_NAMES.getValue(dim))
                    addProperty("ratio", value.toDouble() / sum)
                    add("tags", JsonArray().apply { add("${DIMENSION_NAMES.getValue(dim)}+$value") })
                    addProperty("desc", "你在${DIMENSION_NAMES.getValue(dim)}方面积累了 $value 点能量。")
                })
            }
        })
    }
}

/** TalentApiResponse is {status, data}, not the usual envelope. */
private fun talentReply(status: Int, data: JsonObject?): Reply {
    val json = JsonObject().apply {
        addProperty("status", status)
        add("data", data)
    }
    return Reply.Raw(200, "application/json; charset=utf-8", json.toString().toByteArray())
}

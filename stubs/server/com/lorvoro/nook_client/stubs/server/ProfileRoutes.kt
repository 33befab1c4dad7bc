// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the player avatar ("玩家形象") generation
// (EmojiGenerateApi): POST api/file/generate/emoji takes the cropped photo (multipart "image") and
// starts a generation task, GET api/users/emoji/info reports it (running, then finished), GET
// api/users/emoji/history lists the user's generations, and the images are served back under
// /files/emoji/. The real service draws the avatar with an image model, which can't be had here:
// this one finishes a task [EmojiBackend.generationMs] after its upload and makes the "generated" image from
// the photo itself (squared to 512 px and posterised, as a PNG).
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.MultipartReader
import okio.Buffer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

object EmojiBackend {
    /** How long a generation runs before it is done (a test may lengthen it, or end it with 0). */
    @Volatile var generationMs = 2_000L
}

/** Generations a user may make. */
private const val GENERATION_QUOTA = 3

private const val FILE_PATH = "files/emoji"

/** One generation task of one user. */
private class EmojiTask(val id: String, val userId: Int, val originalName: String, val photo: ByteArray) {
    val startedAt = System.currentTimeMillis()
    var generatedName: String? = null
    var endedAt: Long? = null
}

/** Tasks by user, oldest first; accessed under the [BackendState] monitor (the handlers hold it). */
private val emojiTasks = HashMap<Int, MutableList<EmojiTask>>()

/** Images by stored name (originals and generated ones); read without a token (image loaders send none). */
private val emojiFiles = ConcurrentHashMap<String, Pair<String, ByteArray>>()

internal fun RouteTable.installProfileRoutes() {
    // EmojiGenerateApi.generateEmoji: multipart "image" -> EmojiGenerateResponse {data: {success, message, taskId, originalImageUrl}}
    post("/api/file/generate/emoji") { call ->
        val tasks = tasksOf(call.me.id)
        if (tasks.any { it.generatedName == null }) return@post fail(400, "形象正在生成中，请稍候")
        if (tasks.size >= GENERATION_QUOTA) return@post fail(400, "生成次数已用完")
        val photo = multipartFile(call, "image") ?: return@post fail(400, "缺少图片 image")
        val image = runCatching { ImageIO.read(ByteArrayInputStream(photo)) }.getOrNull()
            ?: return@post fail(400, "图片格式不支持")
        if (image.width < 64 || image.height < 64) return@post fail(400, "图片太小，请换一张")
        val id = UUID.randomUUID().toString().replace("-", "")
        val originalName = "$id-original.jpg"
        emojiFiles[originalName] = "image/jpeg" to photo
        val task = EmojiTask(id, call.me.id, originalName, photo)
        tasks += task
        ok(JsonObject().apply {
            addProperty("success", true)
            addProperty("message", "已提交，正在生成")
            addProperty("taskId", task.id)
            addProperty("originalImageUrl", call.baseUrl + "$FILE_PATH/$originalName")
        }, "已提交")
    }

    // EmojiGenerateApi.getEmojiInfo -> EmojiInfoResponse {data: EmojiInfoData} (the latest task, if any)
    get("/api/users/emoji/info") { call ->
        val tasks = tasksOf(call.me.id).onEach(::finishIfDue)
        val last = tasks.lastOrNull()
        ok(JsonObject().apply {
            addProperty("remainingCount", GENERATION_QUOTA - tasks.size)
            addProperty("newUserRemainingCount", if (tasks.isEmpty()) 1 else 0)
            addProperty("isGenerating", last != null && last.generatedName == null)
            addProperty("generationStatus", when { last == null -> 0; last.generatedName == null -> 1; else -> 2 })
            if (last != null) {
                addProperty("taskId", last.id)
                addProperty("generationStartTime", last.startedAt)
                addProperty("generationEndTime", last.endedAt)
                addProperty("originalImageUrl", call.baseUrl + "$FILE_PATH/${last.originalName}")
                addProperty("generatedImageUrl", last.generatedName?.let { call.baseUrl + "$FILE_PATH/$it" })
            }
        })
    }

    // EmojiGenerateApi.getEmojiHistory(page, size) -> {data: {content: [{originalImageUrl, generatedImageUrl}]}}, newest first
    get("/api/users/emoji/history") { call ->
        val page = call.query("page")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val size = call.query("size")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val newestFirst = tasksOf(call.me.id).onEach(::finishIfDue).asReversed()
        ok(JsonObject().apply {
            add("content", JsonArray().apply {
                newestFirst.drop(page * size).take(size).forEach { task ->
                    add(JsonObject().apply {
                        addProperty("originalImageUrl", call.baseUrl + "$FILE_PATH/${task.originalName}")
                        addProperty("generatedImageUrl", task.generatedName?.let { call.baseUrl + "$FILE_PATH/$it" })
                    })
                }
            })
        })
    }

    get("/$FILE_PATH/{name}", Auth.NONE) { call ->
        emojiFiles[call.pathParams["name"]]?.let { (type, bytes) -> Reply.Raw(200, type, bytes) }
            ?: Reply.Envelope(404, "文件不存在", null, httpStatus = 404)
    }
}

private fun tasksOf(userId: Int) = emojiTasks.getOrPut(userId) { mutableListOf() }

/** Completes a task whose time is up: the avatar is drawn from the photo. */
private fun finishIfDue(task: EmojiTask) {
    if (task.generatedName != null || System.currentTimeMillis() - task.startedAt < EmojiBackend.generationMs) return
    val photo = ImageIO.read(ByteArrayInputStream(task.photo))
    val side = 512
    val avatar = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
    avatar.createGraphics().apply { drawImage(photo, 0, 0, side, side, null); dispose() }
    for (y in 0 until side) for (x in 0 until side) {
        val rgb = avatar.getRGB(x, y)
        // Four levels per channel: the flat colours of a sticker.
        val poster = listOf(16, 8, 0).fold(0) { acc, shift -> acc or ((((rgb shr shift) and 0xFF) / 64 * 85) shl shift) }
        avatar.setRGB(x, y, poster)
    }
    val png = ByteArrayOutputStream().also { ImageIO.write(avatar, "png", it) }.toByteArray()
    val name = "${task.id}-avatar.png"
    emojiFiles[name] = "image/png" to png
    task.generatedName = name
    task.endedAt = System.currentTimeMillis()
}

/** The bytes of the multipart part called [name], or null. */
private fun multipartFile(call: ApiCall, name: String): ByteArray? {
    val boundary = call.headers["Content-Type"]?.substringAfter("boundary=", "")?.trim('"')
    if (boundary.isNullOrEmpty()) return null
    var bytes: ByteArray? = null
    MultipartReader(Buffer().write(call.bodyBytes), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            if (Regex("""\bname="$name"""").containsMatchIn(part.headers["Content-Disposition"].orEmpty())) {
                bytes = part.body.readByteArray()
            }
        }
    }
    return bytes
}

// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the community content (CommunityContentApi: the feed
// by realm, a post by id and its media). These answer {"status", "data"} (StatusDataResponse),
// not the usual envelope. The server holds a fixed set of community posts (no client creates any).
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

private class Realm(val id: Long, val name: String)

private val REALMS = listOf(Realm(1, "职场"), Realm(2, "情感"), Realm(3, "生活"))

private class Post(val id: Long, val realm: Realm, val title: String, val content: String, val author: Int, val images: Int)

private val AUTHORS = listOf("小鹿", "阿木", "Luna", "橙子")

/** 23 posts, newest (highest id) first in the feed; every third post has two images. */
private val POSTS: List<Post> = (1..23).map { n ->
    val realm = REALMS[n % REALMS.size]
    Post(
        id = 300L + n,
        realm = realm,
        title = "${realm.name}第${n}帖",
        content = "今天在#${realm.name}#里打卡了第 $n 天",
        author = n % AUTHORS.size,
        images = if (n % 3 == 0) 2 else 0,
    )
}.sortedByDescending { it.id }

private fun statusReply(status: Int, data: JsonElement?): Reply = Reply.Raw(
    200, "application/json; charset=utf-8",
    gson.toJson(JsonObject().apply { addProperty("status", status); add("data", data) }).toByteArray(),
)

private fun postJson(p: Post, baseUrl: String) = JsonObject().apply {
    addProperty("id", p.id)
    addProperty("title", p.title)
    addProperty("content", p.content)
    addProperty("userId", 20000 + p.author)
    addProperty("cover", if (p.images > 0) "${baseUrl}media/${p.id}/1.png" else null)
    addProperty("likeCount", (p.id % 50).toInt())
    addProperty("comments", (p.id % 7).toInt())
    addProperty("realmId", p.realm.id)
    addProperty("realmName", p.realm.name)
    addProperty("postedAt", "2026-12-${(p.id % 28 + 1).toString().padStart(2, '0')} 10:00:00")
    addProperty("mediaType", if (p.images > 0) 1 else 0)
    add("userInfo", JsonObject().apply {
        addProperty("id", 20000 + p.author)
        addProperty("nickname", AUTHORS[p.author])
    })
}

internal fun RouteTable.installSquareRoutes() {
    // CommunityContentApi.getPostsByRealmId(realmId?, page (1-based), pageSize)
    get("/api/content/getPostsByRealmId", Auth.OPTIONAL) { call ->
        val realmId = call.query("realmId")?.toLongOrNull()
        val page = call.query("page")?.toIntOrNull()
        val size = call.query("pageSize")?.toIntOrNull()
        if (page == null || page < 1 || size == null || size !in 1..50) return@get statusReply(400, null)
        val posts = POSTS.filter { realmId == null || it.realm.id == realmId }.drop((page - 1) * size).take(size)
        statusReply(200, JsonArray().apply { posts.forEach { add(postJson(it, call.baseUrl)) } })
    }

    // CommunityContentApi.postsByIds(vids = post id)
    get("/api/posts/postsByIds", Auth.OPTIONAL) { call ->
        val post = POSTS.firstOrNull { it.id == call.query("vids")?.toLongOrNull() }
        statusReply(200, JsonArray().apply { post?.let { add(postJson(it, call.baseUrl)) } })
    }

    // CommunityContentApi.videosInfo(vids = post id): the post's media, in sortOrder
    get("/api/content/videosInfo", Auth.OPTIONAL) { call ->
        val post = POSTS.firstOrNull { it.id == call.query("vids")?.toLongOrNull() }
        statusReply(200, JsonArray().apply {
            (1..(post?.images ?: 0)).forEach { i ->
                add(JsonObject().apply {
                    addProperty("imageUrl", "${call.baseUrl}media/${post!!.id}/$i.png")
                    addProperty("sortOrder", i)
                    addProperty("type", 1)
                })
            }
        })
    }

    // The posts' images (1x1 PNG).
    get("/media/{post}/{file}", Auth.NONE) { _ -> Reply.Raw(200, "image/png", ONE_PIXEL_PNG) }
}

private val ONE_PIXEL_PNG: ByteArray = java.util.Base64.getDecoder().decode(
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==",
)

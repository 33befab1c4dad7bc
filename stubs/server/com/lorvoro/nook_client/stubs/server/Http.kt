// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the HTTP plumbing (route table, request, replies).
package com.lorvoro.nook_client.stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse

/** Whether a route needs the `Authorization: Bearer <token>` header that the app's AuthInterceptor sends. */
internal enum class Auth {
    /** A known token is required; a missing or unknown one gets the 401 envelope. */
    REQUIRED,
    /** Works without a token; a token that is sent must be known. */
    OPTIONAL,
    /** The header is not looked at. */
    NONE,
}

/** One HTTP request as a handler sees it. [user] is set when a known token came with it. */
internal class ApiCall(
    val method: String,
    val url: HttpUrl,
    val pathParams: Map<String, String>,
    val headers: Headers,
    private val body: ByteArray,
    val token: String?,
    val user: User?,
) {
    /** http://<host the client used>/ of this server, for URLs the replies point back to. */
    val baseUrl: String get() = "${url.scheme}://${headers["Host"] ?: "${url.host}:${url.port}"}/"

    val bodyText: String get() = String(body, Charsets.UTF_8)

    /** The body as sent (multipart uploads). */
    val bodyBytes: ByteArray get() = body

    fun query(name: String): String? = url.queryParameter(name)

    /** The body as a JSON object, or null when it is empty or not an object. */
    fun jsonBody(): JsonObject? = runCatching {
        JsonParser.parseString(bodyText).takeIf { it.isJsonObject }?.asJsonObject
    }.getOrNull()

    /** The signed-in user of a [Auth.REQUIRED] route. */
    val me: User get() = checkNotNull(user) { "route needs Auth.REQUIRED" }
}

/** What a handler answers. */
internal sealed class Reply {
    /** The app's envelope: {"code","message","data","success","timestamp"} (ApiResponse, VersionResponse, ...). */
    class Envelope(val code: Int, val message: String, val data: Any?, val httpStatus: Int = 200) : Reply()

    /** Bytes as they are (images, APK files). */
    class Raw(val status: Int, val contentType: String, val body: ByteArray) : Reply()
}

internal fun ok(data: Any? = null, message: String = "success"): Reply = Reply.Envelope(200, message, data)

/** A refused request: HTTP 200 with the envelope's code set, which the app reads as `isSuccess == false`. */
internal fun fail(code: Int, message: String): Reply = Reply.Envelope(code, message, null)

internal val gson: Gson = Gson()
private val envelopeGson: Gson = GsonBuilder().serializeNulls().create()

internal fun Reply.toMockResponse(): MockResponse = when (this) {
    is Reply.Envelope -> {
        val json = JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            add("data", if (data == null) JsonNull.INSTANCE else data as? JsonElement ?: gson.toJsonTree(data))
            addProperty("success", code == 200)
            addProperty("timestamp", System.currentTimeMillis())
        }
        MockResponse().setResponseCode(httpStatus)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(envelopeGson.toJson(json))
    }
    is Reply.Raw -> MockResponse().setResponseCode(status)
        .setHeader("Content-Type", contentType)
        .setBody(okio.Buffer().write(body))
}

/**
 * Route table: method + path pattern -> handler. Patterns are absolute paths whose `{name}`
 * segments match one path segment each, e.g. `/api/questionnaire/details/{id}`. Areas add their
 * endpoints with an `install...Routes` function (see NookBackend).
 */
internal class RouteTable {
    private class Route(
        val method: String,
        val pattern: String,
        val regex: Regex,
        val names: List<String>,
        val auth: Auth,
        val handler: (ApiCall) -> Reply,
    )

    class Match(val auth: Auth, val params: Map<String, String>, val handler: (ApiCall) -> Reply)

    private val routes = mutableListOf<Route>()

    fun get(pattern: String, auth: Auth = Auth.REQUIRED, handler: (ApiCall) -> Reply) = add("GET", pattern, auth, handler)
    fun post(pattern: String, auth: Auth = Auth.REQUIRED, handler: (ApiCall) -> Reply) = add("POST", pattern, auth, handler)
    fun put(pattern: String, auth: Auth = Auth.REQUIRED, handler: (ApiCall) -> Reply) = add("PUT", pattern, auth, handler)
    fun delete(pattern: String, auth: Auth = Auth.REQUIRED, handler: (ApiCall) -> Reply) = add("DELETE", pattern, auth, handler)

    fun add(method: String, pattern: String, auth: Auth, handler: (ApiCall) -> Reply) {
        require(pattern.startsWith("/")) { "pattern must be absolute: $pattern" }
        require(routes.none { it.method == method && it.pattern == pattern }) { "duplicate route $method $pattern" }
        val names = mutableListOf<String>()
        val regex = pattern.split("/").joinToString("/") { segment ->
            if (segment.startsWith("{") && segment.endsWith("}")) {
                names += segment.substring(1, segment.length - 1)
                "([^/]+)"
            } else {
                Regex.escape(segment)
            }
        }.toRegex()
        routes += Route(method, pattern, regex, names, auth, handler)
    }

    /** Literal routes win over ones with `{params}`, so `/x/page` is not taken for `/x/{id}`. */
    fun match(method: String, path: String): Match? = routes
        .filter { it.method == method }
        .sortedBy { it.names.size }
        .firstNotNullOfOrNull { route ->
            route.regex.matchEntire(path)?.let { m ->
                Match(route.auth, route.names.zip(m.groupValues.drop(1)).toMap(), route.handler)
            }
        }

    fun knowsPath(path: String): Boolean = routes.any { it.regex.matches(path) }
}

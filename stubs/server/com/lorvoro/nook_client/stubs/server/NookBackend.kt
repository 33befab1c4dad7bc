// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. It does the real work in memory (users, tokens, SMS codes,
// profiles, ...) and answers only the endpoints the app calls, in the shapes its models read.
// This file: the server itself (one MockWebServer on 127.0.0.1 for HTTP and the WebSocket) and
// the helpers the runner and the tests use.
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress

/** A user as the server holds it (a snapshot). */
data class BackendUser(
    val userId: Int,
    val phone: String,
    val nookNumber: String,
    /** The UserProfile JSON that GET api/users/profile answers. */
    val profile: JsonObject,
    val tutorialCompleted: Boolean,
    /** Tokens that are still valid (one per sign-in, until logout). */
    val tokens: List<String>,
)

/** One POST api/user/behaviors upload; [userId] is null when it came without a token. */
data class RecordedBehavior(val userId: Int?, val body: JsonObject)

/** The process-wide server; it starts on first use. */
object NookBackend {
    private val state = BackendState()
    private val socket = AgentSocket(state)
    private val speech = SpeechSocket()

    /** Each area adds its endpoints here with one install call. */
    private val routes = RouteTable().apply {
        installAuthRoutes(state)
        installUserRoutes(state)
        installSystemRoutes(state)
        installHomeRoutes(state)
        installEvaluationRoutes(state)
        installListRoutes(state)
        installSquareRoutes()
        installOnboardingRoutes()
        installPlatformRoutes()
        installProfileRoutes()
        installAccountRoutes(state)
        installChatRoutes(state)
    }

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Retrofit base URL: http://127.0.0.1:<port>/ */
    val apiUrl: String = "http://127.0.0.1:${server.port}/"

    /** WebSocket base: ws://127.0.0.1:<port> (the app appends "/ws?token=..."). */
    val wsUrl: String = "ws://127.0.0.1:${server.port}"

    /** The last SMS code "sent" to [phone], as its owner would read it; null if none was sent. */
    fun lastSmsCode(phone: String): String? = synchronized(state) { state.lastSmsCode[phone] }

    fun userByPhone(phone: String): BackendUser? = synchronized(state) {
        state.userByPhone(phone)?.let { user ->
            BackendUser(
                userId = user.id,
                phone = user.phone,
                nookNumber = user.nookNumber,
                profile = profileJson(user),
                tutorialCompleted = user.tutorialCompleted,
                tokens = state.tokensOf(user),
            )
        }
    }

    /** Tracking uploads received so far, oldest first. */
    fun behaviors(): List<RecordedBehavior> = synchronized(state) {
        state.behaviors.map { (userId, body) -> RecordedBehavior(userId, body.deepCopy()) }
    }

    /**
     * The server's own frames to a signed-in user over the agent WebSocket (what it sends when a
     * notification is raised or an emoji generation finishes); returns how many connections got it.
     */
    fun pushToUser(userId: Int, businessType: String, data: JsonObject): Int = socket.pushToUser(userId, businessType, data)

    /** Ends the agent WebSocket connections of [userId] from the server's side (going away); returns how many. */
    fun dropWsConnections(userId: Int): Int = socket.drop(userId)

    /** WebSocket connections accepted so far, oldest first, with the frames each received and sent. */
    fun wsConnections(): List<WsConnectionView> = socket.views()

    /**
     * Sets the release api/users/system/version announces (both Android channels). The default is
     * "1.0.0", the app's own versionName, so no update is offered; tests that change it should set
     * it back. [apk] is served at the announced url, with its md5 and size.
     */
    fun configureAndroidRelease(
        version: String,
        updateContent: String = "",
        apk: ByteArray = ByteArray(0),
        inReview: List<String> = emptyList(),
    ) {
        synchronized(state) { state.release = AndroidRelease(version, updateContent, apk, inReview) }
    }

    /** Runs [block] while the stand-in answers nothing (a slow network): requests wait until it returns. */
    fun <T> holdingAnswers(block: () -> T): T = synchronized(state) { block() }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
            ?: return Reply.Envelope(400, "无效请求", null, httpStatus = 400).toMockResponse()
        val path = "/" + url.pathSegments.joinToString("/")
        if (path == "/ws") return socket.upgrade(request, url)
        if (path == "/v1/ws") return speech.upgrade(request, url)

        val method = request.method ?: "GET"
        val match = routes.match(method, path) ?: return if (routes.knowsPath(path)) {
            Reply.Envelope(405, "不支持的请求方法", null, httpStatus = 405)
        } else {
            Reply.Envelope(404, "接口不存在", null, httpStatus = 404)
        }.toMockResponse()

        val token = request.getHeader("Authorization")?.trim()
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }
        val body = request.body.readByteArray()
        val reply = synchronized(state) {
            val user = token?.let(state::userByToken)
            val unauthenticated = when (match.auth) {
                Auth.REQUIRED -> user == null
                Auth.OPTIONAL -> token != null && user == null
                Auth.NONE -> false
            }
            if (unauthenticated) {
                fail(401, "未登录或登录已过期")
            } else {
                val call = ApiCall(method, url, match.params, request.headers, body, token.takeIf { user != null }, user)
                try {
                    match.handler(call)
                } catch (e: Exception) {
                    Reply.Envelope(500, "服务器错误: ${e.message}", null, httpStatus = 500)
                }
            }
        }
        return reply.toMockResponse()
    }
}

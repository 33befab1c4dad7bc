// Stand-in for the app's backend (the real server can't be had): a small in-memory server used by
// the start runner and the tests. This file: the server's state (users, tokens, SMS codes, ...).
package com.lorvoro.nook_client.stubs.server

import com.google.gson.JsonObject
import java.security.SecureRandom

/** A registered user. [profile] holds the editable UserProfile fields as the app last sent them. */
internal class User(val id: Int, val phone: String, val nookNumber: String) {
    val profile = JsonObject()
    var tutorialCompleted = false

    /** Profile counters; the review-card area (not served yet) is to keep them. */
    var reviewCardsCompleted = 0
    var unlockedToday = 0

    val nickname: String? get() = profile.stringOrNull("nickname")

    /** What the app shows as the avatar: the persona image wins over the avatar (UserProfile.displayAvatarUrl). */
    val displayAvatar: String?
        get() = profile.stringOrNull("personaImageUrl")?.takeIf { it.isNotBlank() }
            ?: profile.stringOrNull("avatarUrl")?.takeIf { it.isNotBlank() }
}

internal fun JsonObject.stringOrNull(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString

internal class SmsCode(val code: String, val issuedAt: Long)

/** The APK release that api/users/system/version announces; [apk] is served at its url. */
internal class AndroidRelease(
    val version: String,
    val updateContent: String,
    val apk: ByteArray,
    val inReview: List<String>,
)

/** All server state. Every access holds the monitor of this object (see NookBackend). */
internal class BackendState {
    val random = SecureRandom()

    private val usersById = LinkedHashMap<Int, User>()
    private val usersByPhone = HashMap<String, User>()
    private val tokens = HashMap<String, Int>()
    private var nextUserId = 10001
    private var nextNookNumber = 80000001L

    /** The code that is currently valid for each phone (a new send replaces the old code). */
    val smsCodes = HashMap<String, SmsCode>()

    /** Every code "sent" per phone, as the phone's owner would read it; kept after use. */
    val lastSmsCode = HashMap<String, String>()

    /** Tracking uploads (POST api/user/behaviors) with the user they came from (null: anonymous). */
    val behaviors = mutableListOf<Pair<Int?, JsonObject>>()

    /** Chatbox context ids handed out over the WebSocket, with their owner. */
    val chatContexts = LinkedHashMap<String, Int>()

    var release = AndroidRelease(version = "1.0.0", updateContent = "", apk = ByteArray(0), inReview = emptyList())

    fun user(id: Int): User? = usersById[id]

    fun userByPhone(phone: String): User? = usersByPhone[phone]

    fun userByToken(token: String): User? = tokens[token]?.let { usersById[it] }

    fun tokensOf(user: User): List<String> = tokens.filterValues { it == user.id }.keys.toList()

    /** Finds the user of [phone] or registers a new one; the Boolean tells whether it is new. */
    fun findOrCreateUser(phone: String): Pair<User, Boolean> {
        usersByPhone[phone]?.let { return it to false }
        val user = User(id = nextUserId++, phone = phone, nookNumber = (nextNookNumber++).toString())
        user.profile.addProperty("nickname", "用户" + phone.takeLast(4))
        usersById[user.id] = user
        usersByPhone[phone] = user
        return user to true
    }

    fun issueToken(user: User): String {
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        val token = bytes.joinToString("") { "%02x".format(it) }
        tokens[token] = user.id
        return token
    }

    fun revokeToken(token: String): Boolean = tokens.remove(token) != null

    /** Deletes the account (deactivation): the user, its phone and all its tokens. */
    fun removeUser(user: User) {
        usersById.remove(user.id)
        usersByPhone.remove(user.phone)
        tokens.values.removeAll { it == user.id }
    }
}

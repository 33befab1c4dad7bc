/*
 * Stores pushed system notices in one local SQLite table and returns them in pages for a given
 * user and business type. A single helper backs db(). It is created lazily by init, and every
 * suspend call switches to Dispatchers.IO before it touches the database. saveSystemPushMsg writes
 * each row as unread, and systemPushList reads rows newest first. updateSystemPushReaded changes
 * the flag of one row by its local id, and toUiModel turns each Rec into a list row.
 */
package com.lorvoro.nook_client.notification

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lorvoro.nook_client.baselib.agentsocket.models.notification.NotificationMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Local store of pushed system messages (WebSocket notices), kept per user and business type in a
 * small SQLite table. [init] must run once (NookApplication.onCreate) before any other call.
 */
object SystemPushDao {

    private const val DB_NAME = "system_push.db"
    /**
     * Raising this version runs onUpgrade, which drops and recreates the table, so every stored
     * message is lost on that upgrade.
     */
    private const val DB_VERSION = 1
    private const val TABLE = "system_push"

    private const val COL_ID = "_id"
    private const val COL_USER_ID = "user_id"
    private const val COL_BUSINESS_TYPE = "business_type"
    private const val COL_MESSAGE_ID = "message_id"
    private const val COL_TITLE = "title"
    private const val COL_CONTENT = "content"
    private const val COL_CREATE_TIME = "create_time"
    private const val COL_READED = "readed"

    /** One stored message; [localId] is the row id. */
    data class Rec(
        val localId: Long,
        val userId: Long,
        val businessType: String,
        val messageId: String?,
        val title: String,
        val content: String,
        val createTime: Long,
        val readed: Int,
    )

    /**
     * Volatile lets the unlocked check in init see a helper that another thread has set. The
     * second check inside synchronized keeps two racing callers from each building a helper.
     */
    @Volatile
    private var helper: SQLiteOpenHelper? = null

    fun init(context: Context) {
        if (helper != null) return
        synchronized(this) {
            if (helper == null) {
                // Only the application context is kept, so the helper holds no reference to the
                // Activity or Service that called init.
                helper = DbHelper(context.applicationContext)
            }
        }
    }

    /**
     * This throws IllegalStateException before init has run. On first use the helper opens the
     * database file and runs DbHelper.onCreate if the file is new.
     */
    private fun db(): SQLiteDatabase =
        checkNotNull(helper) { "SystemPushDao.init(context) was not called" }.writableDatabase

    /**
     * Messages of [businessType] for [userId], newest first; [pageNumber] starts at 1.
     */
    suspend fun systemPushList(
        userId: Long,
        pageNumber: Int,
        pageSize: Int,
        businessType: String,
    ): List<Rec> = withContext(Dispatchers.IO) {
        // Example: page 3 with size 20 gives offset (3 - 1) * 20 = 40, which returns rows 41 to
        // 60. A page of 0 or below is treated as page 1.
        val offset = (pageNumber.coerceAtLeast(1) - 1) * pageSize
        val result = mutableListOf<Rec>()
        // The _id tie-break orders rows with the same create_time by insert order, newest first,
        // so the order of every page is fully defined.
        db().rawQuery(
            "SELECT $COL_ID, $COL_USER_ID, $COL_BUSINESS_TYPE, $COL_MESSAGE_ID, $COL_TITLE, " +
                "$COL_CONTENT, $COL_CREATE_TIME, $COL_READED FROM $TABLE " +
                "WHERE $COL_USER_ID = ? AND $COL_BUSINESS_TYPE = ? " +
                "ORDER BY $COL_CREATE_TIME DESC, $COL_ID DESC LIMIT ? OFFSET ?",
            arrayOf(userId.toString(), businessType, pageSize.toString(), offset.toString())
        ).use { c ->
            while (c.moveToNext()) {
                // Column indexes follow the SELECT list. A NULL title or content becomes "", while
                // a NULL message_id stays null.
                result += Rec(
                    localId = c.getLong(0),
                    userId = c.getLong(1),
                    businessType = c.getString(2),
                    messageId = if (c.isNull(3)) null else c.getString(3),
                    title = c.getString(4) ?: "",
                    content = c.getString(5) ?: "",
                    createTime = c.getLong(6),
                    readed = c.getInt(7),
                )
            }
        }
        result
    }

    /**
     * Stores [message] as unread. A message whose messageId is already stored for the user is
     * replaced instead of added twice.
     */
    suspend fun saveSystemPushMsg(
        userId: Long,
        message: NotificationMessage,
        businessType: String,
    ): Long = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put(COL_USER_ID, userId)
            put(COL_BUSINESS_TYPE, businessType)
            put(COL_MESSAGE_ID, message.messageId)
            put(COL_TITLE, message.resolvedTitle())
            put(COL_CONTENT, message.resolvedContent())
            // The timestamp is createTime if present, else ctime, else the current epoch millis at
            // save time.
            put(COL_CREATE_TIME, message.createTime ?: message.ctime ?: System.currentTimeMillis())
            put(COL_READED, 0)
        }
        val database = db()
        val messageId = message.messageId
        // The delete filter does not include business_type, so an earlier row with this id for the
        // user is removed whatever its type. The new row gets a fresh _id and readed 0. Messages
        // without an id are always appended.
        if (messageId != null) {
            database.delete(
                TABLE,
                "$COL_USER_ID = ? AND $COL_MESSAGE_ID = ?",
                arrayOf(userId.toString(), messageId)
            )
        }
        // The result is the new row id, or -1 if the insert fails.
        database.insert(TABLE, null, values)
    }

    /** Sets the read flag of the row [localId] (1 = read). */
    suspend fun updateSystemPushReaded(localId: Long, readed: Int) = withContext(Dispatchers.IO) {
        val values = ContentValues().apply { put(COL_READED, readed) }
        // Returns the number of rows changed, which is 0 when no row has this id. Any int is
        // stored, but toUiModel treats only 1 as read.
        db().update(TABLE, values, "$COL_ID = ?", arrayOf(localId.toString()))
    }

    private class DbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (" +
                    "$COL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$COL_USER_ID INTEGER NOT NULL, " +
                    "$COL_BUSINESS_TYPE TEXT NOT NULL, " +
                    "$COL_MESSAGE_ID TEXT, " +
                    "$COL_TITLE TEXT, " +
                    "$COL_CONTENT TEXT, " +
                    "$COL_CREATE_TIME INTEGER NOT NULL, " +
                    "$COL_READED INTEGER NOT NULL DEFAULT 0)"
            )
            // The index covers the WHERE columns of systemPushList and then create_time, the
            // column that query sorts by.
            db.execSQL(
                "CREATE INDEX idx_${TABLE}_user_type ON $TABLE ($COL_USER_ID, $COL_BUSINESS_TYPE, $COL_CREATE_TIME)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE")
            onCreate(db)
        }
    }
}

/** List row for a stored message; the time is shown as "MM-dd". */
fun SystemPushDao.Rec.toUiModel(): SystemNotificationUiModel = SystemNotificationUiModel(
    id = localId,
    title = title,
    content = content,
    timeText = SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(createTime)),
    isRead = readed == 1,
)

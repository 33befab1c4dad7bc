/*
 * Checks that a sent exchange is stored locally by ChatHistoryRepository and that server history
 * loads page by page. After one message and its reply are stored, 60 older user messages are added
 * to the server's history for the same context, and a second chat page is opened. Its view model
 * must show the newest page first and load the earlier page only on loadMoreHistory.
 */
package com.lorvoro.nook_client.chatbot

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository
import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.UploadStatus
import com.lorvoro.nook_client.noki.NokiViewModel
import com.lorvoro.nook_client.noki.chat.ChatItem
import com.lorvoro.nook_client.stubs.server.ChatBackend
import com.lorvoro.nook_client.stubs.server.ListBackend
import java.io.File
import com.lorvoro.nook_client.chatbot.service.TutorialStatusManager
import com.tencent.mmkv.MMKV
import com.lorvoro.nook_client.page.favorites.FavoritesActivity
import android.net.NetworkCapabilities
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.ai.AIAuthorizationManager
import io.noties.markwon.core.spans.StrongEmphasisSpan
import org.robolectric.shadows.ShadowToast
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.stubs.server.NookBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ChatHistoryTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NookApplication

    @Test
    fun historyIsStoredAndOlderPagesLoad() {
        openChatbot()
        Nodes.type("第一句")
        tap("Send")
        Screen.waitUntil { bubbleTexts().any { it.startsWith("收到：第一句") } }
        // The reply's server id is what the next opening matches the server's history against.
        Screen.waitUntil { ChatHistoryRepository.loadSessions(app).flatMap { it.messages }.map { it.text }.let { "第一句" in it && it.any { t -> "收到" in t } } }

        // Set once openChatbot has returned, so the !! holds.
        val context = app.wsClient.contextId!!
        // Added in order, so 旧消息60 is the newest; a first page of 50 runs down to 旧消息11.
        for (i in 1..60) ChatBackend.addHistory(context, "user", "旧消息$i")
        // Opening the chat again fetches the newest 50; the list's top asks for the page before.
        val again = ViewModelProvider(Robolectric.buildActivity(ChatbotActivity::class.java).setup().get())[ChatViewModel::class.java]
        // A lambda, so every poll re-reads the current history state.
        val shown = { again.historySessions.value.flatMap { it.messages }.map { it.text } }
        // The user reaches the top of the newest page before asking for the one before it.
        Screen.waitUntil { again.hasMoreHistory() && "旧消息60" in shown() }
        // 旧消息10 is the 51st from the newest, one past the first page.
        assertFalse("旧消息10" in shown())
        again.loadMoreHistory()
        Screen.waitUntil { "旧消息1" in shown() }
        // The earlier page is added to the shown history, not put in its place.
        assertTrue("旧消息60" in shown())
    }

}

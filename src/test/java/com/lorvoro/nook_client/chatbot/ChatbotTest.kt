/*
 * Holds bubbleTexts and tap, two helpers the other chat tests share, along with tests of the chat
 * page over the socket. framesSent filters every server connection's received frames by command
 * and by context id, as substrings of the raw text. The tests cover a streamed markdown reply and
 * the tutorial flag, stopping a reply, cleaning the context, the AI consent prompt, decision and
 * suggestion cards, image upload, favouriting a strategy item, and the Noki view model replying
 * over the same socket.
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Texts of the chat's message bubbles (TextViews inside Compose), every window. */
internal fun bubbleTexts(): List<CharSequence> {
    // Keeps each text as a CharSequence, so spans survive for tests that read them, as the Spanned
    // cast in the first test does.
    fun walk(v: View): List<CharSequence> = when (v) {
        is TextView -> listOf(v.text)
        is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> emptyList()
    }
    // Walks every window, so dialogs and popups count too.
    return Screen.windows().flatMap(::walk)
}

internal fun tap(description: String) {
    // Matching is by substring, so "Send" also matches longer labels that contain it.
    Screen.waitUntil { Nodes.clickables().any { it.text.contains(description) } }
    // Of several matches, the last in Nodes.clickables() order is clicked.
    Nodes.clickables().last { it.text.contains(description) }.click()
}

@RunWith(RobolectricTestRunner::class)
class ChatbotTest {
    private val app get() = RuntimeEnvironment.getApplication() as NookApplication

    @Test
    fun sentTextStreamsBackAsMarkdown() {
        // A fresh install: the tutorial flag an earlier test's app left in the object is cleared.
        @Suppress("UNCHECKED_CAST")
        (TutorialStatusManager::class.java.getDeclaredField("mmkv\$delegate").apply { isAccessible = true }
            .get(TutorialStatusManager) as Lazy<MMKV>).let { if (it.isInitialized()) it.value.encode("nook_tutorial_completed", false) }
        // Opened only after the flag reset above, so the page starts with the tutorial not
        // completed.
        openChatbot(phone = "13800138101")
        Nodes.type("早起跑步")
        tap("Send")
        // The tail 字数：4 matches the four characters sent, as 字数：2 does for 你好 in the last test;
        // waiting for it waits for the whole reply.
        Screen.waitUntil { bubbleTexts().any { it.startsWith("收到：早起跑步") && it.contains("字数：4") } }
        // The cast fails the test if the bubble holds plain text.
        val reply = bubbleTexts().first { it.startsWith("收到") } as Spanned
        // "**收到**" is drawn bold, without the asterisks.
        assertTrue(reply.getSpans(0, 2, StrongEmphasisSpan::class.java).isNotEmpty())
        // single() also checks that exactly one InitiateDialogue frame was sent for this context.
        assertTrue(framesSent("InitiateDialogue").single().contains("早起跑步"))
        // The first send completes the tutorial, on the server too.
        Screen.waitUntil { NookBackend.userByPhone("13800138101")!!.tutorialCompleted }
    }

    /** Frames of [cmd] the server got for [context] (the current one unless named). */
    private fun framesSent(cmd: String, context: String? = app.wsClient.contextId) = NookBackend.wsConnections()
        .flatMap { it.received }.filter { it.contains("\"cmd\":\"$cmd\"") && it.contains(context.toString()) }

    @Test
    fun stopEndsTheReplyAndCleanContextStartsAnew() {
        val vm = openChatbot()
        // Kept to check later that cleaning gives a new id, and to count frames on the old one.
        val firstContext = app.wsClient.contextId
        Nodes.type("讲个故事")
        // The send node is kept before clicking; its position is used to find the stop button.
        val send = Nodes.clickables().last { it.text.contains("Send") }
        // Set before the click, so the reply stays open for the stop.
        ChatBackend.holdReplies = true
        send.click()
        // Some reply text must have streamed before stop is tapped.
        Screen.waitUntil { vm.conversationState.value.messages.last().text.isNotEmpty() }
        // The stop button (no text) takes the send button's place.
        Nodes.clickables().filter { it.text.isEmpty() }.minBy { (it.bounds.center - send.bounds.center).getDistance() }.click()
        Screen.idle(100)
        Screen.waitUntil { framesSent("StopDialogue").isNotEmpty() }
        ChatBackend.holdReplies = false
        // Replies flow again; the wait gives any rest of the reply time to arrive.
        Screen.idle(2_000)
        // What had streamed stays, marked failed (stopped); the rest of the reply never comes.
        assertEquals(MessageStatus.Failed, vm.conversationState.value.messages.last().status)
        // No bubble has the 字数 tail, so the end of the reply was never shown.
        assertTrue(bubbleTexts().none { it.contains("字数") })

        vm.onCleanContext()
        Screen.waitUntil { app.wsClient.contextId != null && app.wsClient.contextId != firstContext }
        // Exactly one CleanContext frame names the old context.
        assertEquals(1, framesSent("CleanContext", firstContext).size)
        assertTrue(vm.conversationState.value.messages.isEmpty())
    }

    @Test
    fun aiConsentGatesSending() {
        openChatbot(agreed = false)
        Nodes.type("你好")
        tap("Send")
        // Declining shows the toast and sends nothing.
        Screen.click("不同意")
        assertEquals("需要同意 AI 服务授权后才能使用该功能", ShadowToast.getTextOfLatestToast())
        assertTrue(framesSent("InitiateDialogue").isEmpty())

        // Tapping Send again asks for consent again.
        tap("Send")
        Screen.click("同意并继续")
        assertTrue(AIAuthorizationManager.hasAgreed(app))
        Screen.waitUntil { bubbleTexts().any { it.startsWith("收到：你好") } }
    }

    @Test
    fun decisionCardOptionIsSentAndSuggestionsRefresh() {
        openChatbot()
        Nodes.type("早上跑步还是晚上跑步？")
        tap("Send")
        Screen.waitUntil { Screen.texts().any { it.contains("其他（自行填写）") } }
        Screen.click("晚上跑步")
        // The chosen option is sent as the text of a new dialogue.
        Screen.waitUntil { framesSent("InitiateDialogue").any { it.contains("\"text\":\"晚上跑步\"") } }

        Screen.waitUntil { bubbleTexts().any { it.startsWith("收到：晚上跑步") } }
        Screen.click("灵感建议")
        Nodes.type("学吉他")
        tap("Send")
        Screen.waitUntil { Screen.texts().any { it.contains("把「学吉他」拆成三步") } }
        Screen.click("换一换")
        Screen.waitUntil { Screen.texts().any { it.contains("怎样坚持下去") } }
        // Only one GetCardMessage frame was sent for this context in the whole test.
        assertEquals(1, framesSent("GetCardMessage").size)
    }

    @Test
    fun imageIsUploadedAndSentWithTheText() {
        val vm = openChatbot()
        val file = File(app.cacheDir, "pic.jpg")
        // A 40 by 30 JPEG in the app cache, so the file Uri below points at a readable picture.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // What the image picker hands on for a chosen picture.
        vm.onAddAttachment(ChatAttachment(localPath = Uri.fromFile(file).toString()))
        // single() also checks that the composer holds exactly one attachment.
        Screen.waitUntil { vm.conversationState.value.composerAttachments.single().uploadStatus == UploadStatus.Success }
        val url = vm.conversationState.value.composerAttachments.single().remoteUrl!!
        Nodes.type("看看这张")
        tap("Send")
        Screen.waitUntil { bubbleTexts().any { it.contains("图片：1 张") } }
        // The frame carries the uploaded remoteUrl.
        assertTrue(framesSent("InitiateDialogue").single().contains(url))
    }

    @Test
    fun strategyItemIsFavouritedAndFavouritesOpen() {
        val vm = openChatbot(phone = "13800138102")
        Screen.click("决策建议")
        Nodes.type("早上跑步还是晚上跑步")
        tap("Send")
        Screen.waitUntil { vm.conversationState.value.messages.any { it.strategyPlanCard != null } }
        // The bookmark on the card's first item.
        vm.favoriteStrategyPlanItem(vm.conversationState.value.messages.last { it.strategyPlanCard != null }, 0)
        Screen.waitUntil { Screen.texts().any { it.contains("收藏成功") } }
        // The favourite is stored on the server under the first item's title.
        assertEquals(listOf("早上跑步"), ListBackend.favoriteTitles("13800138102"))
        Screen.click("查看")
        // 查看 starts FavoritesActivity, read from the application's queue of started activities.
        assertEquals(FavoritesActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun nokiPageRepliesOverTheSocket() {
        Session.login(app)
        // Built directly on the application, without an activity.
        val noki = NokiViewModel(app)
        Screen.waitUntil { noki.contextId.value != null }
        assertTrue(noki.sendMessage("你好"))
        Screen.waitUntil { (noki.chatItems.value.lastOrNull() as? ChatItem.Ai)?.text?.contains("字数：2") == true }
    }
}

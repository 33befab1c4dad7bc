package com.lorvoro.nook_client.chatbot

import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.ai.AIAuthorizationManager
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel
import com.lorvoro.nook_client.host.AnimatedScreen
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.stubs.server.ChatBackend
import com.lorvoro.nook_client.stubs.server.HomeBackend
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

internal val chatApp get() = RuntimeEnvironment.getApplication() as NookApplication

/** Signs [phone] in, AI use agreed unless [agreed] is false, on a network with internet. */
internal fun signInOnline(phone: String, agreed: Boolean = true) {
    val cm = chatApp.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    Session.login(chatApp, phone)
    if (agreed) AIAuthorizationManager.setAgreed(chatApp)
}

/** Signs [phone] in and opens the chat page; returns its view model. */
internal fun openChatbot(phone: String = "13800138000", agreed: Boolean = true): ChatViewModel {
    signInOnline(phone, agreed)
    val activity = Robolectric.buildActivity(ChatbotActivity::class.java).setup().get()
    Screen.waitUntil { chatApp.wsClient.contextId != null }
    return ViewModelProvider(activity)[ChatViewModel::class.java]
}

/** InitiateDialogue frames the server got for the current context. */
internal fun dialoguesSent() = NookBackend.wsConnections().flatMap { it.received }
    .filter { it.contains("\"cmd\":\"InitiateDialogue\"") && it.contains(chatApp.wsClient.contextId.toString()) }

internal fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

/** The user scrolls the message list to its end (this host lays out no frames, so the list does not follow on its own). */
internal fun scrollDown() {
    Screen.nodes().first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, 1e5f)
}

@RunWith(RobolectricTestRunner::class)
class ChatPlanCardTest {
    /** A plan card (type 2) of one task a day, as the planning agent sends it. */
    private fun plan(id: String, title: String, vararg tasks: String) = json(
        """{"cardType":2,"data":{"title":"$title","phaseId":"$id","days":[""" + tasks.mapIndexed { i, t ->
            """{"day":${i + 1},"tasks":[{"taskId":${i + 1},"desc":"$t","rewards":[{"amount":2,"rewardType":"grow_sport"}]}]}"""
        }.joinToString(",") + "]}}"
    )

    @Test
    fun planIsReplannedThenAcceptedIntoTheTasks() {
        val phone = "13800138201"
        val vm = openChatbot(phone)
        ChatBackend.answerNextWith(plan("ph1", "七天跑步", "慢跑2公里"), thinking = "先看看你的作息")
        Nodes.type("帮我做个跑步计划")
        tap("Send")
        Screen.waitUntil { "七天跑步" in Screen.texts() }
        // The thinking before the plan folds away; a tap opens it, a long press copies it.
        assertTrue(bubbleTexts().none { it.contains("先看看你的作息") })
        Screen.click("分析中")
        Nodes.waitUntil { bubbleTexts().any { it.contains("先看看你的作息") } }
        Screen.nodes().dropWhile { "分析中" !in it.config.toString() }
            .first { SemanticsActions.OnLongClick in it.config }.config[SemanticsActions.OnLongClick].action!!.invoke()
        AnimatedScreen.runUntil { "复制" in Screen.texts() }
        AnimatedScreen.tap("复制")
        val clip = chatApp.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("先看看你的作息", clip.getItemAt(0).text.toString())

        // Replan: the old plan is given up and the agent answers with a new one.
        ChatBackend.answerNextWith(plan("ph2", "两天跑步", "慢跑1公里", "快走3公里"), thinking = "换个轻一点的")
        Screen.click("重新规划")
        Nodes.waitUntil { scrollDown(); "两天跑步" in Screen.texts() }
        assertTrue(dialoguesSent().last().contains("\"planId\":\"ph1\""))
        // Only the new plan offers its round tag; the replaced one offers none.
        assertEquals(1, vm.conversationState.value.messages.count { it.roundTagCard?.systemCallCmd == null && it.roundTagCard != null })

        // Accepting from the card adds the plan's tasks and says so.
        Nodes.clickables().first { it.text == "添加到任务计划" }.click()
        AnimatedScreen.runUntil { Screen.texts().any { it.contains("「两天跑步」已添加到任务计划") } }
        AnimatedScreen.runUntil { HomeBackend.taskIds(phone).size == 2 }
    }
}

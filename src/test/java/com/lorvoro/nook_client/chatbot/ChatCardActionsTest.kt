/*
 * Drives cards through the chat: ask queues a card as ChatBackend's answer to the next message,
 * then types and sends. The first test edits an item on an info card (type 11), confirms it, and
 * checks that the confirmation frame carries the new value. It then taps an action item on a
 * solution card (type 13). The second test receives a review card (type 8) pushed by the server,
 * opens it, and taps a task on a task card (type 7).
 */
package com.lorvoro.nook_client.chatbot

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.stubs.server.ChatBackend
import com.lorvoro.nook_client.stubs.server.NookBackend
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatCardActionsTest {
    /**
     * The answer is queued before Send is tapped, so it is the reply to this message.
     */
    private fun ask(text: String, card: String) {
        ChatBackend.answerNextWith(json(card))
        Nodes.type(text)
        tap("Send")
    }

    @Test
    fun infoIsEditedAndConfirmedAndASolutionActionIsSent() {
        openChatbot("13800138211")
        ask("我想学游泳", """{"cardType":11,"data":{"goal":"学会游泳","items":[{"label":"目标时长","value":"一个月"},{"label":"每周次数","value":"3次"}]}}""")
        Screen.waitUntil { "学会游泳" in Screen.texts() }
        tap("修改目标时长")
        // The edit field is found by its current text, the value being edited.
        val field = Screen.nodes().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "一个月" }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("两个月"))
        // The IME action after SetText is the keyboard's done key, which ends the edit.
        field.config[SemanticsActions.OnImeAction].action!!.invoke()
        Screen.idle()
        tap("信息已确认，开始规划吧")
        // Two InitiateDialogue frames: the question and the confirmation.
        Screen.waitUntil { dialoguesSent().size == 2 }
        val confirm = dialoguesSent().last()
        // The frame itself is the failure message, so a mismatch prints what was sent.
        assertTrue(confirm, confirm.contains("\"goal\":\"学会游泳\"") && confirm.contains("\"value\":\"两个月\""))
        Screen.waitUntil { bubbleTexts().any { it.startsWith("收到：信息已确认") } }

        ask("先学哪种泳姿", """{"cardType":13,"data":{"options":[{"title":"先学蛙泳","recommendScore":90,"isRecommended":true,"reasons":["容易换气"]}],"actionItems":["今天去游泳馆办卡"]}}""")
        Screen.waitUntil { "先学蛙泳" in Screen.texts() }
        Screen.click("今天去游泳馆办卡")
        Screen.waitUntil { bubbleTexts().any { it.startsWith("收到：今天去游泳馆办卡") } }
    }

    @Test
    fun pushedReviewCardOpensAndARecommendedTaskIsSent() {
        openChatbot("13800138212")
        // The server pushes yesterday's review on its own.
        val user = NookBackend.userByPhone("13800138212")!!.userId
        NookBackend.pushToUser(user, "CHATBOX", json("""{"cmd":"PushCardMessage","cardData":{"cardType":8,"messageId":"rv1","data":{"reviewCard":{"content":"**昨日完成**跑步两次","createdAt":"2026-12-14T23:00:00","yesterdayTaskCompletionPercent":60}}}}"""))
        Screen.waitUntil { "60%" in Screen.texts() }
        Screen.click("复盘报告")
        Nodes.waitUntil { bubbleTexts().any { it.contains("跑步两次") } }

        // The jump_url here makes a tap on the task send its content, which the last wait checks.
        ask("推荐点任务", """{"cardType":7,"data":{"card_item_list":[{"content":"每天晨跑十分钟","award":"+3","btn_text":"去完成","jump_url":"jumpUrl:sendMessage"}]}}""")
        Nodes.waitUntil { scrollDown(); Screen.texts().any { it.startsWith("每天晨跑十分钟") } }
        Screen.click("每天晨跑十分钟")
        Screen.waitUntil { bubbleTexts().any { it.startsWith("收到：每天晨跑十分钟") } }
    }
}

/*
 * Checks the history review list: cards sorted newest date first, an empty review left out, and a
 * card that expands from its first line to the whole rendered markdown. Review texts are drawn by
 * Android TextViews inside the Compose screen, and Screen.texts doesn't return them, so markdown
 * walks each window's view tree to read them.
 */
package com.lorvoro.nook_client.page.lists

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorvoro.nook_client.history.HistoryReviewActivity
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.stubs.server.ListBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryReviewTest {
    /** The markdown texts (TextViews inside the Compose screen). */
    private fun markdown(): List<String> {
        // Depth-first over the view tree; a TextView's own text is taken, ViewGroups are
        // descended, and any other view adds nothing.
        fun walk(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
            else -> emptyList()
        }
        return Screen.windows().flatMap(::walk)
    }

    @Test
    fun cardsNewestDateFirstAndExpandToTheWholeReview() {
        val phone = "13800000501"
        Session.login(RuntimeEnvironment.getApplication(), phone)
        ListBackend.addReviewCard(phone, "2026.3.4", "第一行\n**全部完成**，继续保持", 100)
        ListBackend.addReviewCard(phone, "2026.3.5", "只完成了一半", 40)
        ListBackend.addReviewCard(phone, "2026.3.6", "", 0) // nothing to review: left out
        Robolectric.buildActivity(HistoryReviewActivity::class.java).setup()
        Nodes.waitUntil { Screen.texts().any { it.startsWith("2026.3.4") } }
        val texts = Screen.texts()
        assertFalse(texts.any { it.startsWith("2026.3.6") })
        // Date labels carry the weekday; the later date has the smaller index, so it is drawn
        // first.
        assertTrue(texts.indexOf("2026.3.5 周四") < texts.indexOf("2026.3.4 周三"))
        assertTrue(texts.contains("40%") && texts.contains("100%"))
        assertTrue(markdown().contains("第一行")) // collapsed: the first line

        // The expand arrow is the lowest blank control (the older card's).
        Nodes.clickables().filter { it.text.isBlank() }.maxBy { it.bounds.top }.click()
        Nodes.layout()
        // The bold markers are gone from the expanded text, so it was rendered as markdown; on
        // failure, the message lists all the texts.
        assertTrue(markdown().toString(), markdown().any { it.contains("全部完成，继续保持") })
        // The other card's text still appears only once, so expanding one card doesn't duplicate
        // the other.
        assertEquals(1, markdown().count { it.contains("只完成了一半") })
    }
}

/*
 * Hosts the square feed and the post detail in a bare ComponentActivity and checks them through
 * the semantics tree. The feed loads newest first in pages of ten, and a tapped post starts
 * PostDetailActivity with its id. The detail screen shows its post, counts a like and calls its
 * report callback. Scrolling invokes ScrollBy semantics actions instead of touch, and shown lays
 * out before reading texts so that freshly composed rows count.
 */
package com.lorvoro.nook_client.page.lists

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.page.square.PostDetailActivity
import com.lorvoro.nook_client.page.square.SquarePage
import com.lorvoro.nook_client.square.PostDetailScreen
import com.lorvoro.nook_client.square.PostDetailViewModel
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SquareTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The user's swipe: the scrollable list moves on by about a screen. */
    private fun swipeUp() {
        // Walks depth first. The first node on a branch that has a ScrollBy action is scrolled
        // 1500 px down, and its children are not visited. A node without one passes the call on to
        // each child.
        fun scroll(n: SemanticsNode) {
            n.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 1_500f) ?: n.children.forEach(::scroll)
        }
        Screen.roots().forEach { scroll(it.semanticsOwner.rootSemanticsNode) }
    }

    /**
     * A layout pass runs first, so the texts read include rows composed since the last frame.
     */
    private fun shown(text: String) = Nodes.layout().let { Screen.texts().any { it.contains(text) } }

    @Test
    fun feedLoadsAndAPostOpensItsDetail() {
        // SquarePage has no caller in the app; it is hosted here as a screen would host it.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { SquarePage() }
        Nodes.waitUntil { shown("打卡了第 23 天") }
        // Day 22 is shown alongside day 23, so the feed is ordered by descending day.
        assertTrue(shown("打卡了第 22 天")) // newest first

        Screen.click("打卡了第 22 天")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(PostDetailActivity::class.java.name, open.component?.className)
        // The extra must carry the post's id, 322 here. The default 0 makes a missing extra fail
        // the check.
        assertEquals(322L, open.getLongExtra("postId", 0))
        // The detail activity closes itself at once, as the code has it.
        assertTrue(Robolectric.buildActivity(PostDetailActivity::class.java, open).setup().get().isFinishing)
    }

    @Test
    fun scrollingToTheEndOfTheFeedLoadsTheNextPage() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { SquarePage() }
        Nodes.waitUntil { shown("打卡了第 23 天") }
        assertFalse(shown("打卡了第 13 天")) // pages are 10 posts
        // Each try swipes once and then checks, so swipes repeat for up to 20 s until the end of
        // the first page loads the one with post 13.
        Nodes.waitUntil(20_000) { swipeUp(); shown("打卡了第 13 天") }
    }

    @Test
    fun postDetailShowsThePostAndItsMediaAndLikesLocally() {
        val model = PostDetailViewModel()
        var reported = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            PostDetailScreen(model = model, onBack = {}, onReport = { reported = true })
        }
        model.loadDetail(309)
        Nodes.waitUntil { shown("职场第9帖") }
        assertTrue(shown("阿木") && shown("来自 职场") && shown("9 赞"))
        // The loaded detail state holds two media files.
        assertEquals(2, model.uiState.value.files.size)
        // One like takes the shown count from 9 to 10; the idle lets the screen redraw before the
        // check.
        model.handleLike()
        Screen.idle()
        assertTrue(shown("10 赞"))
        // The report button is taken as the rightmost clickable without text, an icon; clicking it
        // must call onReport.
        Nodes.clickables().filter { it.text.isBlank() }.maxBy { it.bounds.right }.click()
        assertTrue(reported)
    }
}

/*
 * Tests the favourites centre: its screen and FavoritesViewModel's paging. Favourites are seeded
 * through ListBackend, and the questionnaire favourite through the evaluation and favourites APIs
 * after signing in, so the list mixes decision cards, content marks and test results. The first
 * test walks through grouping by date, the test tab filter, renaming, removal and opening a
 * result. The second loads two pages while the server's order shifts, and checks that the merge
 * keeps one copy of each item, newest first.
 */
package com.lorvoro.nook_client.page.favorites

import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.page.evaluation.EvaluationOptionsActivity
import com.lorvoro.nook_client.page.evaluation.resultStar
import com.lorvoro.nook_client.page.evaluation.data.EvaluationApi
import com.lorvoro.nook_client.page.evaluation.data.SubmitQuestionnaireRequest
import com.lorvoro.nook_client.page.favorites.data.CreateQuestionnaireFavoriteRequest
import com.lorvoro.nook_client.page.favorites.data.UserFavoritesApi
import com.lorvoro.nook_client.stubs.server.ListBackend
import com.lorvoro.nook_client.stubs.server.QuestionnaireBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun shown(text: String) = Nodes.layout().let { Screen.texts().any { it.contains(text) } }

    /** Opens the "more" menu of the card titled [title]. */
    private fun openMenuOf(title: String) {
        val all = Nodes.clickables()
        val card = all.first { it.text.contains(title) }.bounds
        // The menu button is the blank-text clickable whose centre lies inside the card's bounds;
        // if no card or button matches, first throws.
        all.first { it.text.isBlank() && card.contains(it.bounds.center) }.click()
    }

    @Test
    fun centreGroupsByDateRenamesRemovesAndOpensAResult() {
        val phone = "13800000301"
        Session.login(app, phone)
        ListBackend.addFavorite(phone, "DECISION_CARD", "考研还是工作", "先列出最坏情况", "2026-03-05T09:00:00")
        ListBackend.addFavorite(phone, "CONTENT_MARK", "一句好话", "慢慢来", "2026-03-04T08:00:00")
        runBlocking {
            // The favourite links to questionnaire 4 and carries the submission's rawResult in
            // string form.
            val result = HttpRequest.create(EvaluationApi::class.java)
                .submitQuestionnaire(SubmitQuestionnaireRequest(4, "", "2,2")).data!!
            HttpRequest.create(UserFavoritesApi::class.java)
                .createQuestionnaireFavorite(CreateQuestionnaireFavoriteRequest(4, result.rawResult.toString()))
        }

        Robolectric.buildActivity(FavoritesActivity::class.java).setup()
        Nodes.waitUntil { shown("考研还是工作") && shown("一句好话") }
        assertTrue(shown("挑战型")) // a questionnaire favourite shows its result
        val texts = Screen.texts()
        // The later date's header must appear before the earlier one's; indexOf gives -1 for a
        // missing text, which fails the range check.
        assertTrue(texts.indexOf("2026.3.5") in 0 until texts.indexOf("2026.3.4")) // newest date first
        Nodes.clickables().first { it.text == "测评" }.click() // the test tab lists questionnaire favourites only
        Nodes.waitUntil { shown("九型人格测试") && !shown("考研还是工作") }
        Screen.click("全部")
        Nodes.waitUntil { shown("考研还是工作") }

        openMenuOf("考研还是工作")
        Screen.click("修改标题")
        Nodes.type("先工作再说")
        Screen.click("确定")
        // The rename is checked at the backend first, then by the toast, then on screen.
        Nodes.waitUntil { ListBackend.favoriteTitles(phone).contains("先工作再说") }
        Nodes.waitUntil { ShadowToast.getTextOfLatestToast() == "标题修改成功" }
        assertTrue(shown("先工作再说"))

        openMenuOf("先工作再说")
        Screen.click("取消收藏")
        Nodes.waitUntil { !shown("先工作再说") }
        // Only the content mark stays in ListBackend; the questionnaire favourite is held by
        // QuestionnaireBackend instead.
        assertEquals(listOf("一句好话"), ListBackend.favoriteTitles(phone))

        // The questionnaire favourite opens its result.
        Screen.click("查看测评结果")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(EvaluationOptionsActivity::class.java.name, open.component?.className)
        // The started intent is replayed into a new activity, because Robolectric doesn't launch
        // it on its own.
        Robolectric.buildActivity(EvaluationOptionsActivity::class.java, open).setup()
        Nodes.waitUntil { shown("挑战型") }
        // Its star is on, so a tap takes this favourite back instead of saving the result twice.
        resultStar().click()
        Nodes.waitUntil { QuestionnaireBackend.favorites(phone).isEmpty() }
    }

    @Test
    fun pagesAreMergedWithoutDuplicatesNewestFirst() {
        val phone = "13800000302"
        Session.login(app, phone)
        // 21 cards: one per day of March, added oldest first, plus two on the 20th.
        (1..19).forEach { d -> ListBackend.addFavorite(phone, "DECISION_CARD", "d$d", "", "2026-03-%02dT09:00:00".format(d)) }
        ListBackend.addFavorite(phone, "DECISION_CARD", "early", "", "2026-03-20T08:00:00")
        ListBackend.addFavorite(phone, "DECISION_CARD", "late", "", "2026-03-20T18:00:00")
        // Built directly, without an activity, and driven only through its public calls.
        val vm = FavoritesViewModel(app)
        vm.refreshFavorites()
        // The first page holds 20 of the 21 seeded items, so hasMore is true.
        Nodes.waitUntil { vm.uiState.value.items.size == 20 && !vm.uiState.value.loading }
        assertTrue(vm.uiState.value.hasMore)
        // A newer favourite shifts the server's pages: page 2 now repeats d2, which is merged away.
        ListBackend.addFavorite(phone, "DECISION_CARD", "newest", "", "2026-03-21T09:00:00")
        vm.loadMoreFavorites()
        Nodes.waitUntil { !vm.uiState.value.loadingMore && vm.uiState.value.items.last().displayTitle == "d1" }
        val titles = vm.uiState.value.items.map { it.displayTitle }
        assertEquals(21, titles.distinct().size)
        assertEquals(21, titles.size)
        // "newest" isn't listed because only page 2 was fetched, so the list still starts the way
        // page 1 did.
        assertEquals(listOf("late", "early", "d19", "d18"), titles.take(4))
        assertEquals("d1", titles.last())
        assertFalse(vm.uiState.value.hasMore)
    }
}

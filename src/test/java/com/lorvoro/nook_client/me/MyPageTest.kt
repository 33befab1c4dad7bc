/*
 * Checks the personal page end to end against the stub backends. A signed-in user has two plan
 * tasks (one completed), one favourite and one review card for today, and the page must show their
 * default name, nook number and both counts. The week chart is read straight from the page's view
 * model. Each row is then clicked in turn and must start its own activity, and a profile change
 * announced through the session manager must make the page show the new nickname.
 */
package com.lorvoro.nook_client.me

import androidx.lifecycle.ViewModelProvider
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.history.HistoryReviewActivity
import com.lorvoro.nook_client.me.Ui.shown
import com.lorvoro.nook_client.notification.NotificationCenterActivity
import com.lorvoro.nook_client.page.evaluation.EvaluationActivity
import com.lorvoro.nook_client.page.favorites.FavoritesActivity
import com.lorvoro.nook_client.page.online.data.api.CompleteTaskRequest
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalApi
import com.lorvoro.nook_client.page.profile.MyPageActivity
import com.lorvoro.nook_client.page.profile.UserProfileActivity
import com.lorvoro.nook_client.page.profile.UserProfileViewModel
import com.lorvoro.nook_client.settings.SettingsActivity
import com.lorvoro.nook_client.stubs.server.HomeBackend
import com.lorvoro.nook_client.stubs.server.ListBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MyPageTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = Ui.closeAll()

    @Test
    fun myPageShowsHeaderWeekAndCountsLinksOnAndReloadsOnANewPersona() {
        // The default name the page shows is 用户 followed by the phone's last four digits, so this
        // phone gives 用户0931.
        val phone = "13800000931"
        Session.login(app, phone)
        // Today: one of two tasks done; one favourite, one finished review.
        val done = HomeBackend.addPlanTask(phone, "p1", "ph1", "早起", "六点起床")
        HomeBackend.addPlanTask(phone, "p1", "ph1", "早起", "晨跑")
        // Only the first task is completed, through the same API the app calls, so today's
        // progress is one done out of two.
        runBlocking { HttpRequest.create(UserTaskPersonalApi::class.java).completeTask(CompleteTaskRequest(done)) }
        ListBackend.addFavorite(phone, "chat", "收藏一", "内容", "2026-12-01 10:00:00")
        ListBackend.addReviewCard(phone, LocalDate.now().toString(), "复盘", 100)

        val page = Ui.open(MyPageActivity::class.java).get()
        // The session must hold a nook number after login, or the !! throws.
        val nook = UserSessionManager.getNookNumber(app)!!
        Screen.waitUntil(30_000) {
            shown("用户0931") && shown(nook) && shown(app.getString(R.string.my_favorites_subtitle, 1)) &&
                shown(app.getString(R.string.my_history_review_subtitle, 1))
        }
        // ViewModelProvider with the page as owner returns the view model the page already holds,
        // so this reads the state the page is drawing.
        val week = ViewModelProvider(page)[UserProfileViewModel::class.java].uiState.value.weekChartData
        assertEquals(7, week.size)
        // Seven bars, Monday first: dayOfWeek.value runs 1 to 7, so on a Wednesday (3) today's bar
        // is index 2, and one task done out of two gives 50.
        assertEquals(50f, week[LocalDate.now().dayOfWeek.value - 1])

        val links = listOf(
            "用户0931" to UserProfileActivity::class.java, app.getString(R.string.my_assessment_lab_subtitle) to EvaluationActivity::class.java,
            app.getString(R.string.my_history_review) to HistoryReviewActivity::class.java, app.getString(R.string.my_favorites) to FavoritesActivity::class.java,
            app.getString(R.string.my_system_messages) to NotificationCenterActivity::class.java, app.getString(R.string.sidebar_settings) to SettingsActivity::class.java,
        )
        // nextStartedActivity removes the start from Robolectric's queue, so each check sees only
        // what its own click opened; the label is the failure message.
        for ((label, target) in links) {
            Screen.click(label)
            assertEquals(label, target.name, shadowOf(app).nextStartedActivity?.component?.className)
        }

        // A persona image saved elsewhere makes the page load the profile again.
        runBlocking { HttpRequest.create(ProfileApi::class.java).updateProfile(mapOf("nickname" to "小诺")) }
        // The profile was changed on the server directly, so this notice is the only thing that
        // can tell the open page to load it again.
        UserSessionManager.notifyPersonaImageUpdated()
        Screen.waitUntil(30_000) { shown("小诺") }
        // The old default name must be gone, not just joined by the new one.
        assertTrue(!shown("用户0931"))
    }
}

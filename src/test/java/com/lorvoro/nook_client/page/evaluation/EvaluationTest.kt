/*
 * Exercises the evaluation screens against QuestionnaireBackend: the list's error and retry,
 * answering with auto-advance and a restored draft, the result page's favourite star, the share
 * poster, shuffled questions, a questionnaire answered from the profile, and the parser's
 * fallbacks. Each test signs in with its own phone number so that submissions and favourites,
 * which the backend records per phone, don't mix across tests. Activities are built with
 * Robolectric and driven through Nodes and Screen, which wait on layout and click by text. What
 * the client sent is checked by reading the backend's submissions and favourites back.
 */
package com.lorvoro.nook_client.page.evaluation

import android.content.Intent
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.stubs.server.QuestionnaireBackend
import android.graphics.BitmapFactory
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.host.Album
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.me.Ui
import com.lorvoro.nook_client.page.evaluation.data.EvaluationApi
import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireDetailData
import com.lorvoro.nook_client.page.evaluation.data.RawOption
import com.lorvoro.nook_client.page.evaluation.data.RawQuestion
import com.lorvoro.nook_client.page.evaluation.data.SubmitQuestionnaireRequest
import com.lorvoro.nook_client.page.evaluation.data.SurveyMetadata
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The result page's star: the top-right icon without a label. */
internal fun resultStar() = Nodes.clickables().filter { it.text.isBlank() }.minWith(compareBy({ it.bounds.top }, { -it.bounds.right }))

@RunWith(RobolectricTestRunner::class)
class EvaluationTest {
    private val app = RuntimeEnvironment.getApplication()

    // Intent for one questionnaire; an empty type string gives the plain answer format checked in
    // the submit tests.
    private fun options(id: Long, type: String) = Intent(app, EvaluationOptionsActivity::class.java)
        .putExtra(EvaluationOptionsActivity.EXTRA_QUESTIONNAIRE_ID, id)
        .putExtra(EvaluationOptionsActivity.EXTRA_QUESTIONNAIRE_TYPE, type)

    // Runs a layout pass first so the texts reflect the latest state, then matches by substring.
    private fun shown(text: String) = Nodes.layout().let { Screen.texts().any { it.contains(text) } }

    @Test
    fun listShowsErrorThenRetryLoadsAndOpensTheQuestionnaire() {
        // Not signed in: the server refuses, the list shows its error state with a retry.
        Robolectric.buildActivity(EvaluationActivity::class.java).setup()
        Nodes.waitUntil { shown("重新加载") }
        Session.login(app, "13800000101")
        Screen.click("重新加载")
        Nodes.waitUntil { shown("九型人格测试") }
        assertFalse(shown("内部问卷") || shown("旧版问卷")) // ids 1 and 8 are hidden
        Screen.click("九型人格测试")
        // Tapping a questionnaire starts the options activity with its id as a Long extra; the
        // default of 0 makes a missing id fail.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(EvaluationOptionsActivity::class.java.name, next.component?.className)
        assertEquals(4L, next.getLongExtra(EvaluationOptionsActivity.EXTRA_QUESTIONNAIRE_ID, 0))
    }

    @Test
    fun answersAutoAdvanceSurviveARestartAndSubmitToTheResult() {
        Session.login(app, "13800000102")
        // The controller is kept so this instance can be destroyed before a second one reads the
        // draft.
        val first = Robolectric.buildActivity(EvaluationOptionsActivity::class.java, options(4, "")).setup()
        Nodes.waitUntil { shown("朋友迟到半小时") }
        Screen.click("直接走人")
        Nodes.waitUntil { shown("计划被打乱时你会") && shown("2/2") } // auto-advance after 450 ms
        first.pause().stop().destroy()

        // The draft brings the person back to question 2 with the answer to question 1 kept.
        Robolectric.buildActivity(EvaluationOptionsActivity::class.java, options(4, "")).setup()
        Nodes.waitUntil { shown("计划被打乱时你会") }
        Screen.click("非常焦虑")
        Nodes.waitUntil { shown("挑战型") } // 3 + 3 points
        // A blank type sends the option indexes in q_id order only.
        val sent = QuestionnaireBackend.submissions("13800000102").single()
        // userAnswerStep stays empty and userAnswer is "2,2", so question 1's answer survived the
        // restart.
        assertEquals("" to "2,2", sent.userAnswerStep to sent.userAnswer)
        assertTrue(shown("测评结果"))
    }

    /** Opens questionnaire 4's latest submission, as the list does for a test already taken. */
    private fun openResult(phone: String) {
        Session.login(app, phone)
        val api = HttpRequest.create(EvaluationApi::class.java)
        val sid = runBlocking {
            // Answering index 0 twice gives the result type checked after opening; the list call
            // then supplies the submission id the result page needs.
            api.submitQuestionnaire(SubmitQuestionnaireRequest(4, "", "0,0")) // 1 + 1 points
            api.getQuestionnaireList().data!!.first { it.id == 4L }.latestSubmissionId!!
        }
        // With a latest submission id set, the activity opens on the result instead of on question
        // 1.
        val intent = options(4, "").putExtra(EvaluationOptionsActivity.EXTRA_LATEST_SUBMISSION_ID, sid)
        Robolectric.buildActivity(EvaluationOptionsActivity::class.java, intent).setup()
        Nodes.waitUntil { shown("和平型") }
    }

    @Test
    fun favouriteTheResultAndTakeItBack() {
        val phone = "13800000103"
        openResult(phone)
        // The first tap saves questionnaire 4 as a favourite and the second removes it, each
        // confirmed by the backend and then by a toast.
        resultStar().click()
        Nodes.waitUntil { QuestionnaireBackend.favorites(phone) == listOf(4L) }
        Nodes.waitUntil { shown("收藏成功") }
        resultStar().click()
        Nodes.waitUntil { QuestionnaireBackend.favorites(phone).isEmpty() }
        Nodes.waitUntil { ShadowToast.getTextOfLatestToast() == "取消收藏成功" }
    }

    @Test
    fun sharePosterIsRenderedSavedToTheAlbumAndShared() {
        openResult("13800000104")
        // The album is installed before saving, so the written image can be read back from
        // Album.images.
        Album.install()
        Screen.click("保存并分享")
        Nodes.waitUntil { Nodes.clickables().any { it.text == "保存" } }
        Nodes.clickables().first { it.text == "保存" }.click()
        Nodes.waitUntil { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
        val poster = BitmapFactory.decodeFile(Album.images.single().file.path)
        assertTrue(poster.width > 0 && poster.height > 0)
        // The second click, now on the overlay's button, shares the saved file through a chooser.
        Nodes.waitUntil { Ui.enabled("保存并分享") } // the overlay's, enabled once the file is written
        Screen.click("保存并分享")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    }

    @Test
    fun shuffledJungQuestionsAreSubmittedInQidOrder() {
        val phone = "13800000105"
        Session.login(app, phone)
        Robolectric.buildActivity(EvaluationOptionsActivity::class.java, options(13, "jung_eight_dimension")).setup()
        // Questions come shuffled, so each step finds which known question is on screen and taps
        // its answer.
        val pick = mapOf("你更相信？" to "可能性", "你更在意？" to "内心", "空闲时你会？" to "运动")
        (1..3).forEach { step ->
            Nodes.waitUntil { shown("$step/3") }
            Screen.click(pick.getValue(pick.keys.first(::shown)))
        }
        Nodes.waitUntil { QuestionnaireBackend.submissions(phone).isNotEmpty() }
        val sent = QuestionnaireBackend.submissions(phone).single()
        // Steps are sent in q_id order as "1,2,3", with the chosen indexes aligned to that order
        // rather than to the display order.
        assertEquals("1,2,3" to "1,2,0", sent.userAnswerStep to sent.userAnswer)
    }

    @Test
    fun specialLogicQuestionnaireIsAnsweredFromTheProfile() {
        val phone = "13800000106"
        Session.login(app, phone)
        runBlocking {
            // Birthday and gender are set on the profile before opening; questionnaire 11 is
            // answered from them without any tap.
            HttpRequest.create(ProfileApi::class.java).updateProfile(mapOf("birthday" to "1996-05-01", "gender" to 1))
        }
        Robolectric.buildActivity(EvaluationOptionsActivity::class.java, options(11, "")).setup()
        Nodes.waitUntil { shown("破浪之鼠") }
        // The profile answer is sent as a JSON object, with gender as a string although it was set
        // as the number 1.
        assertEquals("""{"birthday":"1996-05-01","gender":"1"}""", QuestionnaireBackend.submissions(phone).single().userAnswer)
    }

    @Test
    fun parserFallsBackToStepIdsAndTitles() {
        val parser = QuestionnaireParser(
            QuestionnaireDetailData(
                survey_metadata = SurveyMetadata("元标题", "sum"),
                questions = listOf(RawQuestion(q_id = 7, question_text = "甲"), RawQuestion(title = "乙", options = listOf(RawOption(text = "x")))),
            ),
        )
        assertEquals("元标题", parser.getTitle())
        assertEquals(7 to "甲", parser.getQuestionByStep(1)!!.let { it.q_id to it.question_text })
        val second = parser.getQuestionByStep(2)!!
        // The missing q_id falls back to the step, 2, and the title fills question_text.
        assertEquals(Triple(2, "乙", 1), Triple(second.q_id, second.question_text, second.options.size))
        // Steps are 1-based, so 0 and 3 (one past the last) both give null.
        assertEquals(null, parser.getQuestionByStep(0) ?: parser.getQuestionByStep(3))
        assertEquals(0, parser.getQuestionByStep(1)!!.options.size)
    }
}

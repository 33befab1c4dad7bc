/*
 * Covers the MBTI result path. A questionnaire is submitted directly through EvaluationApi for the
 * signed-in user, and the evaluation list then routes that test to MBTIResultActivity. There,
 * favouriting, the snackbar link to favourites and retaking are checked by the backend and by the
 * intents they start. A second test hands the submitted raw result to MBTIShareActivity and saves
 * the card into an installed album stub. A third parses result JSON directly with MBTIResultModel.
 * The two screen tests sign in with different phone numbers, so their favourites and results stay
 * apart.
 */
package com.lorvoro.nook_client.page.mbti_result

import android.content.Intent
import android.graphics.BitmapFactory
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.host.Album
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.page.evaluation.EvaluationActivity
import com.lorvoro.nook_client.page.evaluation.EvaluationOptionsActivity
import com.lorvoro.nook_client.page.evaluation.data.EvaluationApi
import com.lorvoro.nook_client.page.evaluation.data.SubmitQuestionnaireRequest
import com.lorvoro.nook_client.page.favorites.FavoritesActivity
import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel
import com.lorvoro.nook_client.stubs.server.QuestionnaireBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MbtiResultTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun shown(text: String) = Nodes.layout().let { Screen.texts().any { it.contains(text) } }

    /** Submits the cognitive test (id 3) with NI answers, as the answer page would. */
    private fun submitIntj() = runBlocking {
        HttpRequest.create(EvaluationApi::class.java)
            .submitQuestionnaire(SubmitQuestionnaireRequest(3, "1,2,3", "0,0,1")).data!!
    }

    @Test
    fun resultFromTheListFavouriteAndRetake() {
        val phone = "13800000201"
        Session.login(app, phone)
        // A submitted result must exist before the list opens for the list entry to lead to the
        // result screen.
        submitIntj()
        Robolectric.buildActivity(EvaluationActivity::class.java).setup()
        Nodes.waitUntil { shown("荣格八维认知测试") }
        Screen.click("荣格八维认知测试") // a submitted MBTI test without a draft opens its result
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MBTIResultActivity::class.java.name, intent.component?.className)

        Robolectric.buildActivity(MBTIResultActivity::class.java, intent).setup()
        Nodes.waitUntil { shown("INTJ") }
        // The favourite star is the rightmost icon of the top bar.
        Nodes.clickables().filter { it.text.isBlank() }.minWith(compareBy({ it.bounds.top }, { -it.bounds.right })).click()
        // The backend must list questionnaire 3 as this phone's only favourite.
        Nodes.waitUntil { QuestionnaireBackend.favorites(phone) == listOf(3L) }
        Nodes.waitUntil { shown("收藏成功") }
        Screen.click("查看") // the snackbar leads to the favourites centre's test tab
        val centre = shadowOf(app).nextStartedActivity
        assertEquals(FavoritesActivity::class.java.name, centre.component?.className)
        assertEquals("QUESTIONNAIRE", centre.getStringExtra("initialSourceType"))

        Screen.click("重新测试")
        Screen.click("重新测试") // the confirm dialog's button
        val retake = shadowOf(app).nextStartedActivity
        assertEquals(EvaluationOptionsActivity::class.java.name, retake.component?.className)
        // The retake intent must carry questionnaire 3; the default 0 makes a missing extra fail
        // the check.
        assertEquals(3L, retake.getLongExtra(EvaluationOptionsActivity.EXTRA_QUESTIONNAIRE_ID, 0))
    }

    @Test
    fun shareCardSavesAPngToTheAlbum() {
        Session.login(app, "13800000202")
        // The submission's rawResult is passed as the resultJson extra, the form the share
        // activity reads.
        val raw = submitIntj().rawResult.toString()
        // Installed before the activity starts, so the save lands in the album stub.
        Album.install()
        Robolectric.buildActivity(
            MBTIShareActivity::class.java, Intent(app, MBTIShareActivity::class.java).putExtra("resultJson", raw),
        ).setup()
        // Half a second lets the card render before its text is checked.
        Screen.idle(500)
        assertTrue(shown("INTJ"))
        Screen.screenshot(File.createTempFile("share", ".png")) // the card is drawn (and recorded) as on a screen
        Screen.click("保存到相册")
        Nodes.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        // single() demands exactly one saved image. Its relative path and a decodable width above
        // zero show that a real image file was written.
        val saved = Album.images.single()
        assertEquals("Pictures/Nook", saved.values.getAsString("relative_path"))
        assertTrue(BitmapFactory.decodeFile(saved.file.path).width > 0)
    }

    @Test
    fun resultJsonUnwrapsToTheCognitiveTypeWithDimensionsInFixedOrder() {
        val inner = """{"cognitive_type":"INFP","dimension_scores":{"X":1,"FE":5,"NI":7,"ni":2}}"""
        // JsonPrimitive quotes and escapes the inner JSON, so result holds a string that
        // fromJsonString must parse a second time.
        val wrapped = """{"result":${com.google.gson.JsonPrimitive(inner)}}"""
        val model = MBTIResultModel.fromJsonString(wrapped)!!
        assertEquals("INFP", model.resultName)
        // The input order is X, FE, NI, ni and the scores are 1, 5, 7, 2, yet the output is
        // neither. NI and FE come first, X and ni follow in input order, and lowercase ni stays
        // its own label.
        assertEquals(listOf("NI", "FE", "X", "ni"), model.dimensionScores.map { it.label })
        // A result without a cognitive type is no result.
        assertNull(MBTIResultModel.fromJsonString("""{"types":[{"jungV32Result":{"cognitive_type":""}}]}"""))
    }
}

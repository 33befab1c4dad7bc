/*
 * Drives the report screen end to end under Robolectric. A signed-in user picks a report type,
 * goes to the next step, types a description, attaches screenshots through the gallery picker and
 * submits. Each picked file comes back through the activity's result path. The stub list backend
 * then records the submitted fields and screenshot sizes, which the test reads back.
 */
package com.lorvoro.nook_client.page.lists

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.lorvoro.nook_client.host.Nodes
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.report.ReportActivity
import com.lorvoro.nook_client.stubs.server.ListBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    @Test
    fun reasonDescriptionAndScreenshotsAreSubmitted() {
        val app = RuntimeEnvironment.getApplication()
        // Signing in first makes the submission reach the backend under a user.
        Session.login(app, "13800000701")
        val activity = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
        Screen.click("虚假信息")
        Screen.click("下一步")
        Nodes.type("他在造谣")
        // Four screenshots picked from the gallery, as many as the section offers; the first removed again.
        assertTrue(Screen.texts().contains("图片证据（选填，最多4张）"))
        // The sizes 10, 25, 30 and 40 bytes let each file be told apart by length in
        // screenshotSizes. The 10-byte one is deleted later, so [25, 30, 40] is expected.
        val shots = listOf(10, 25, 30, 40).map { size ->
            File.createTempFile("shot", ".jpg").apply { writeBytes(ByteArray(size) { 1 }) }
        }
        shots.forEach { file ->
            Nodes.clickables().first { it.text.contains("添加图片") }.click()
            // Each click must start a GET_CONTENT picker for a result. Returning the file URI with
            // RESULT_OK attaches it, and the idle lets the screen recompose before the next click.
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            Screen.idle()
        }
        // After the fourth image no clickable labelled 添加图片 is left, which is the limit of four.
        assertTrue(Nodes.clickables().none { it.text.contains("添加图片") })
        Nodes.clickables().first { it.text.contains("删除图片") }.click()

        Screen.click("提交")
        // The activity finishes after the submission, so waiting for that comes before checking
        // the toast and the backend.
        Nodes.waitUntil { activity.isFinishing }
        assertEquals("举报已提交，感谢你的反馈", ShadowToast.getTextOfLatestToast())
        val report = ListBackend.reports().last()
        assertEquals("虚假信息", report.fields["reportType"])
        assertEquals("包含谣言、不实信息或误导性内容", report.fields["reason"])
        assertEquals("他在造谣", report.fields["contentDescription"])
        assertEquals(listOf(25, 30, 40), report.screenshotSizes)
        assertTrue(report.fields["contentId"] == null) // the reported object is not passed
    }
}

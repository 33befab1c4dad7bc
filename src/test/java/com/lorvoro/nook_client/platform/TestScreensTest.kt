package com.lorvoro.nook_client.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.lorvoro.nook_client.FilePickerActivity
import com.lorvoro.nook_client.VideoFrameTestActivity
import com.lorvoro.nook_client.host.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The file-picker demo and the video frame strip: opened directly, as nothing in the app starts them. */
@RunWith(RobolectricTestRunner::class)
class TestScreensTest {
    @Test
    fun filePickerListsThePickedFiles() {
        val page = Robolectric.buildActivity(FilePickerActivity::class.java).setup().get()
        Screen.idle()
        Screen.click("选择 heic 文件")
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val picked = Intent().setData(Uri.parse("content://media/external/images/1.heic"))
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, picked)
        waitLaidOut { Screen.texts().contains("content://media/external/images/1.heic") }
    }

    @Test
    fun videoFrameScreenPicksAVideo() {
        val page = Robolectric.buildActivity(VideoFrameTestActivity::class.java).setup().get()
        Screen.idle()
        Screen.click("选择视频")
        val pick = shadowOf(page).nextStartedActivityForResult
        // Action and type are compared as a pair, so one failed assertion shows both values.
        assertEquals(Intent.ACTION_PICK to "video/*", pick.intent.action to pick.intent.type)
    }
}

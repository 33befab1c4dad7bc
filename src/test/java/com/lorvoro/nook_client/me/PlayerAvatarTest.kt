package com.lorvoro.nook_client.me

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.host.AnimatedScreen
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.profile.PlayerAvatarActivity
import com.lorvoro.nook_client.page.profile.PlayerAvatarPrefs
import com.lorvoro.nook_client.page.profile.SafeInsetUCropActivity
import com.lorvoro.nook_client.stubs.server.EmojiBackend
import com.lorvoro.nook_client.stubs.server.NookBackend
import com.yalantis.ucrop.UCrop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Picks a [w] x [h] photo from the gallery and crops it square in uCrop (SafeInsetUCropActivity). */
private fun pickAndCrop(first: ActivityController<PlayerAvatarActivity>, w: Int, h: Int) {
    val app = RuntimeEnvironment.getApplication()
    Screen.waitUntil(30_000) { Ui.enabled(app.getString(R.string.player_avatar_action_generate_ai)) }
    Screen.click(app.getString(R.string.player_avatar_action_generate_ai))
    val pick = shadowOf(first.get()).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
    val photo = File(app.cacheDir, "photo.jpg")
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        .compress(Bitmap.CompressFormat.JPEG, 90, photo.outputStream())
    shadowOf(first.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

    AnimatedScreen.runUntil(30_000) { shadowOf(first.get()).peekNextStartedActivityForResult() != null }
    val crop = shadowOf(first.get()).nextStartedActivityForResult.intent
    assertEquals(SafeInsetUCropActivity::class.java.name, crop.component?.className)
    first.pause().stop() // the crop page covers it
    val cropper = Ui.open(SafeInsetUCropActivity::class.java, crop).get()
    cropper.findViewById<View>(com.yalantis.ucrop.R.id.menu_crop).performClick()
    assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
    val result = shadowOf(cropper).resultIntent
    assertEquals(minOf(w, h), result.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 0))
    assertEquals(minOf(w, h), result.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, 0))
    first.restart()
    shadowOf(first.get()).receiveResult(crop, Activity.RESULT_OK, result)
    first.resume()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerAvatarTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = Ui.closeAll()

    private fun shown(res: Int) = Screen.texts().any { it.contains(app.getString(res)) }

    @Test
    fun pickCropUploadAndGenerateRestoringThePendingGenerationOnReopen() {
        val phone = "13800000951"
        Session.login(app, phone)
        EmojiBackend.generationMs = Long.MAX_VALUE // the image model works until the test lets it finish
        val first = Ui.open(PlayerAvatarActivity::class.java)
        pickAndCrop(first, 320, 240)

        // Uploaded: the generation runs on the server; leave and come back.
        AnimatedScreen.runUntil(30_000) { PlayerAvatarPrefs.hasPendingTask(app) }
        assertTrue(shown(R.string.player_avatar_generating_prefix))
        first.pause().stop().destroy()
        // Frames now wait for the clock: the reopened page may spin from its first frame, and frames
        // that moved the clock on by themselves would keep every idle running for ever.
        ShadowChoreographer.setPaused(true)
        val second = Ui.open(PlayerAvatarActivity::class.java).get()
        Screen.waitUntil(30_000) { shown(R.string.player_avatar_generating_prefix) }

        // Done on the server: a later poll saves the avatar and the page closes.
        EmojiBackend.generationMs = 0
        Screen.waitUntil(60_000) { second.isFinishing }
        val persona = NookBackend.userByPhone(phone)!!.profile.get("personaImageUrl").asString
        assertTrue(persona, persona.endsWith("-avatar.png"))
        assertEquals(persona, UserSessionManager.getAvatarUrl(app))
        assertFalse(PlayerAvatarPrefs.hasPendingTask(app))
    }
}

/** A class of its own: FileProvider keeps the first test's data folder for the rest of a JVM. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerAvatarUploadFailureTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = Ui.closeAll()

    @Test
    fun aFailedUploadShowsTheServersReasonAndGoesBack() {
        Session.login(app, "13800000952")
        val first = Ui.open(PlayerAvatarActivity::class.java)
        pickAndCrop(first, 40, 40)
        AnimatedScreen.runUntil(30_000) { ShadowToast.getTextOfLatestToast() == "图片太小，请换一张" }
        AnimatedScreen.runUntil { Screen.texts().any { it.contains(app.getString(R.string.player_avatar_action_generate_ai)) } }
        assertFalse(Screen.texts().any { it.contains(app.getString(R.string.player_avatar_generating_prefix)) } || PlayerAvatarPrefs.hasPendingTask(app))
    }
}

/*
 * Checks the QR scan page and the QR code page under Robolectric with native graphics, so bitmaps
 * hold real pixels. scanFromGallery builds the scan page with only the image permission and writes
 * a generated QR PNG to the cache. It then clicks the album button, answers the GET_CONTENT
 * request with that file and idles. The first two tests read the outcome from the started-activity
 * queue, the latest dialog and the latest toast. The CameraX test grants CAMERA instead and waits
 * for the provider future. The last test signs in, screenshots the code page and decodes it with
 * ZXing.
 */
package com.lorvoro.nook_client.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.qrcode.QRCodeActivity
import com.lorvoro.nook_client.qrcode.QRCodeUtils
import com.lorvoro.nook_client.qrscan.QRCodeScanActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The camera is not on this host: codes reach the scan page through its gallery import. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QRCodeTest {
    /**
     * Shared by the helper and the tests: its shadow holds the granted permissions and the queue
     * of activities started from any context of the app.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the scan page and imports a picture of a QR code holding [text] from the gallery. */
    private fun scanFromGallery(text: String): QRCodeScanActivity {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val activity = Robolectric.buildActivity(QRCodeScanActivity::class.java).setup().get()
        val picture = File(app.cacheDir, "qr.png")
        // The !! fails the test at once if QRCodeUtils returns no bitmap for the text.
        picture.outputStream().use { QRCodeUtils.createQRCode(text, 400, 400)!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.findViewById<View>(R.id.album_button).performClick()
        // The album button must start a GET_CONTENT pick for a result; the request is taken off
        // the activity's queue so that its intent can be answered.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // RESULT_OK with the file's Uri as data is what a gallery pick hands back; the Uri points
        // into the app's own cache.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        Screen.idle()
        return activity
    }

    /**
     * Depth-first over the view tree; Button and other TextView subclasses match the first branch,
     * and views of any other kind add nothing.
     */
    private fun textsOf(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aScannedNookJumpLinkIsOpenedWithTheScanEntryAdded() {
        val activity = scanFromGallery("nook://jump?page=task&params=" + Uri.encode("""{"id":7}"""))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("task", opened.data!!.getQueryParameter("page"))
        val params = JSONObject(Uri.decode(opened.data!!.getQueryParameter("params")))
        assertEquals(7, params.getInt("id"))
        assertEquals("qr_scan", params.getString("entry"))
        // A handled jump link closes the scan page.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherTextIsShownAndTheTorchWaitsForACamera() {
        val activity = scanFromGallery("WIFI:S:nook-guest;;")
        assertTrue(textsOf(ShadowDialog.getLatestDialog().window!!.decorView).contains("WIFI:S:nook-guest;;"))
        // Other text keeps the page open, unlike a jump link.
        assertTrue(!activity.isFinishing)

        // Only the image permission was granted in this test, so the torch answers with the
        // not-ready toast.
        activity.findViewById<View>(R.id.flash_button).performClick()
        assertEquals("相机未就绪", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withTheCameraAllowedThePageStartsCameraXAndWaitsForACamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(QRCodeScanActivity::class.java).setup().get()
        // CameraX starts with the manifest's default configuration; this host has no camera to bind.
        Screen.waitUntil { ProcessCameraProvider.getInstance(app).isDone }
        // Lets callbacks queued on the finished provider future run before the checks.
        Screen.idle()
        assertTrue(!activity.isFinishing)
        activity.findViewById<View>(R.id.flash_button).performClick()
        // Even with CameraX started, the torch still reports not ready, since no camera was bound.
        assertEquals("相机未就绪", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theQrCodePageShowsTheUsersNookNumberAsAScannableCode() {
        Session.login(app)
        val activity = Robolectric.buildActivity(QRCodeActivity::class.java).setup().get()
        Screen.idle(500)
        // Filled by Session.login above; the !! fails the test if no number was stored.
        val nookNumber = UserSessionManager.getNookNumber(app)!!
        assertTrue(Screen.texts().contains("Nook 号：$nookNumber"))

        val shot = File(app.cacheDir, "page.png")
        Screen.screenshot(shot)
        val page = shot.inputStream().use { BitmapFactory.decodeStream(it) }
        // With the stride equal to the width, getPixels fills the array row by row, the layout
        // RGBLuminanceSource reads; decode throws, failing the test, if no code is found.
        val pixels = IntArray(page.width * page.height).also { page.getPixels(it, 0, page.width, 0, 0, page.width, page.height) }
        val decoded = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(page.width, page.height, pixels))))
        assertEquals(nookNumber, decoded.text)
        activity.finish()
    }
}

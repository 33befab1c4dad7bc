/*
 * Runs the camera page and the filter code under Robolectric, without a camera or GPU. The first
 * test opens the page through its ARouter path, waits until the native filter interface reports
 * the default filter, and taps another filter by its on-screen label. The second test checks
 * filter settings as text inside the generated fragment shaders, and how JSON filter definitions
 * are accepted, completed or rejected.
 */
package com.lorvoro.nook_client.camera

import android.Manifest
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.cameraFilter.CameraFilterNativeInterface
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.photo.page.CameraActivity
import com.lorvoro.nook_client.photo.renderer.CameraFilterManager
import com.lorvoro.nook_client.photo.renderer.filters.NoiseFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The camera and the GPU are not on this host: the preview stays black and no frame is drawn or
 * captured. What runs is the page, its renderer on the GL thread and the filter library stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    @Test
    fun theRoutedCameraPageHandsTheChosenFilterToTheFilterLibrary() {
        val app = RuntimeEnvironment.getApplication()
        // Granted before routing so the page starts as it would with camera access.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val splash = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        ARouter.getInstance().build("/camera/main").navigation(splash)
        // Robolectric records the started intent instead of opening the page, so the test builds
        // CameraActivity from that same intent.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, intent.component?.className)

        Robolectric.buildActivity(CameraActivity::class.java, intent).setup()
        Screen.idle(500)
        // The aspect-ratio labels show that the page composed its controls.
        assertTrue(Screen.texts().containsAll(listOf("3:4", "9:16")))
        Screen.waitUntil { CameraFilterNativeInterface.getActiveFilters().toList() == listOf("Original") }

        // Takes the manager's first filter, other than the default, whose name is shown on screen,
        // so the click hits a real label.
        val other = CameraFilterManager().getFilters().map { it.name }.first { it != "Original" && it in Screen.texts() }
        Screen.click(other)
        // One colour-grading slot: the new filter replaces the old one.
        Screen.waitUntil { CameraFilterNativeInterface.getActiveFilters().toList() == listOf(other) }
    }

    @Test
    fun filterParametersAreWrittenIntoTheShaderAndJsonFiltersFallBackToTheDefaultVertexStage() {
        val old = NoiseFilter.OldPhotoNoise().fragmentShader
        listOf("float noiseStrength = 0.4;", "bool noiseTypeColor = true;", "float noiseDensity = 1.8;",
            "bool usePerlin = true;", "float colorUniformity = 0.5;").forEach { assertTrue(it, it in old) }
        val snow = NoiseFilter.SubtleTVSnow().fragmentShader
        assertTrue("bool noiseTypeColor = false;" in snow && "bool usePerlin = false;" in snow)

        val manager = CameraFilterManager()
        val defaultVertex = manager.getFilter("Original")!!.vertexShader
        manager.analysisJson("""{"name":"Sepia","fragmentShader":"void main(){}"}""")
        // An empty fragment shader makes the definition invalid, so no filter named Empty is
        // registered.
        manager.analysisJson("""{"name":"Empty","vertexShader":"v","fragmentShader":""}""")
        manager.analysisJson("""{"name":"Negative","vertexShader":"custom","fragmentShader":"f"}""")
        // A JSON filter without a vertexShader gets the same vertex stage as the built-in Original
        // filter.
        assertEquals(defaultVertex, manager.getFilter("Sepia")!!.vertexShader)
        assertNull(manager.getFilter("Empty"))
        assertEquals("custom", manager.getFilter("Negative")!!.vertexShader)
    }
}

package com.lorvoro.nook_client.host

import com.lorvoro.nook_client.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its host would: Robolectric boots with the app's manifest, NookApplication
 * runs, the launcher activity opens; the texts it shows are printed and a screenshot is written
 * to target/start.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        Screen.idle(1_000)
        println("== The screen shows:")
        Screen.texts().forEach { println("  $it") }
        val png = File("target/start.png").absoluteFile
        Screen.screenshot(png)
        println("== Screenshot: $png")
    }
}

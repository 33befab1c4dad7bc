package com.lorvoro.nook_client.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * What a person sees and taps, read from the Compose semantics of every window the app shows
 * (activities and dialogs), the top window last.
 */
object Screen {
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return global.getMethod("getWindowViews").invoke(instance) as List<View>
    }

    private fun rootsOf(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { rootsOf(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every Compose root of every window, the top window last. */
    fun roots(): List<RootForTest> = windows().flatMap(::rootsOf)

    /** Every semantics node of every window, the top window last. */
    fun nodes(): List<SemanticsNode> = roots().flatMap { root ->
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        all
    }

    private fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    /** Every text on screen, in drawing order. */
    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    /** Taps the clickable element (the top one) whose text contains [label], once it is on screen. */
    fun click(label: String) {
        fun node() = nodes().lastOrNull { textOf(it).contains(label) && it.config.getOrNull(SemanticsActions.OnClick) != null }
        runCatching { waitUntil { node() != null } }.onFailure { error("No clickable \"$label\" on screen; texts: ${texts()}") }
        node()!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Lets the main looper run what is due within [millis] of clock time. */
    fun idle(millis: Long = 0) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Runs the main looper until [done] holds, for at most [timeoutMillis] of real time: work on
     * background threads (network calls) posts back to it.
     */
    fun waitUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; texts: ${texts()}" }
            Thread.sleep(20)
            idle(20)
        }
    }

    /** Draws the top window into a PNG file. */
    fun screenshot(file: File) {
        val view = windows().last()
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

package com.lorvoro.nook_client.host

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/**
 * Also the layout pass a device makes when it draws a frame: Compose lays out changed content
 * while drawing, which the JVM host never does, so [layout] (and [waitUntil], which calls it)
 * measure and place every Compose root as a drawn frame would.
 *
 * Taps for controls that show no text (icon buttons): every clickable element of every window
 * with its bounds on screen and its text, the top window last, so a test can pick one by place.
 */
object Nodes {
    class Clickable(val text: String, val bounds: Rect, private val node: SemanticsNode) {
        fun click() {
            node.config[SemanticsActions.OnClick].action!!.invoke()
            settle()
        }
    }

    /**
     * Runs the main looper's tasks, at most a bounded number: an open popup (a dropdown menu)
     * re-posts its positioning without end on this host, where idling would never return. Taps
     * use it; [layout] and [waitUntil] idle fully, so call them with no popup open.
     */
    fun settle() {
        val looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
        var n = 0
        while (!looper.isIdle && n++ < 500) looper.runOneTask()
    }

    /** Lays out every Compose root, as drawing a frame does on a device. */
    fun layout() = Touch.layout()

    /** [Screen.waitUntil] with the frame's layout pass between checks. */
    fun waitUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) = Screen.waitUntil(timeoutMillis) {
        layout()
        done()
    }

    /** Types [text] into the top text field (it replaces what the field holds). */
    fun type(text: String) = Keyboard.type(text)

    fun clickables(): List<Clickable> = layout().let { Screen.roots() }.flatMap { root ->
        val out = mutableListOf<Clickable>()
        fun walk(node: SemanticsNode) {
            if (node.config.getOrNull(SemanticsActions.OnClick) != null) {
                val text = (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")
                out += Clickable(text, node.boundsInRoot, node)
            }
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        out
    }
}

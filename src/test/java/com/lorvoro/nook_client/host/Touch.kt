package com.lorvoro.nook_client.host

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/**
 * Finger gestures on an element found by its text, for controls that read raw pointer input
 * (tap/long-press detectors without click semantics), and whether an element lies on screen. The
 * first element on screen with that text is used.
 */
object Touch {
    private class Hit(val root: RootForTest, val bounds: Rect, val viewWidth: Int)

    /**
     * Lays out every Compose root now. Compose measures changed parts while drawing, and nothing
     * draws on this host, so positions would otherwise stay as they were at the last layout pass.
     */
    fun layout() {
        Screen.roots().forEach { it.measureAndLayoutForTest() }
        Screen.idle()
    }

    /** Every element whose text or description contains [label], with its root, as laid out last. */
    fun labelled(label: String): List<Pair<RootForTest, SemanticsNode>> = Screen.roots().flatMap { root ->
        val out = mutableListOf<Pair<RootForTest, SemanticsNode>>()
        fun walk(node: SemanticsNode) {
            val text = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")
            if (text.contains(label)) out += root to node
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        out
    }

    private fun find(label: String): Hit? = layout().let { labelled(label) }
        .map { (root, node) -> Hit(root, node.boundsInRoot, (root as View).width) }
        .firstOrNull { it.bounds.width > 0 && it.bounds.left >= 0 && it.bounds.left < it.viewWidth }

    /** Whether an element whose text contains [label] is laid out inside its window's width. */
    fun onScreen(label: String): Boolean = find(label) != null

    fun tap(label: String) = press(label, 50)

    fun longPress(label: String) = press(label, 800)

    private fun press(label: String, holdMillis: Long) {
        val hit = find(label) ?: error("No \"$label\" on screen; texts: ${Screen.texts()}")
        val view = hit.root as View
        val x = hit.bounds.center.x
        val y = hit.bounds.center.y
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Gesture timeouts run on real time (kotlinx's default delay), the frames on the looper's clock.
        val end = System.currentTimeMillis() + holdMillis
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            Screen.idle(20)
        }
        val up = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0))
        Screen.idle()
    }
}

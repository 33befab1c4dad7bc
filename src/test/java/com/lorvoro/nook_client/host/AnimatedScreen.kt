package com.lorvoro.nook_client.host

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.os.Looper
import org.robolectric.Shadows
import java.time.Duration

/**
 * Companion of [Screen] for screens that animate without end (a spinner, a looping Lottie), where
 * idling the main looper never ends: taps that leave the looper alone and a one-task-at-a-time wait.
 */
object AnimatedScreen {
    /** Taps the clickable element (the top one) whose text contains [label], without idling. */
    fun tap(label: String) {
        clickable(label).config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Runs the main looper one task at a time (each frame is one) until [done], for at most [timeoutMillis] of real time. */
    fun runUntil(timeoutMillis: Long = 20_000, done: () -> Boolean) {
        val looper = Shadows.shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; texts: ${Screen.texts()}" }
            repeat(20) { if (!looper.isIdle || looper.nextScheduledTaskTime != Duration.ZERO) looper.runOneTask() }
            Thread.sleep(5)
        }
    }

    /** The clickable element (the top one) whose text contains [label]. */
    fun clickable(label: String): SemanticsNode {
        return Screen.nodes().lastOrNull { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(label) }
        } ?: error("No clickable \"$label\" on screen; texts: ${Screen.texts()}")
    }
}

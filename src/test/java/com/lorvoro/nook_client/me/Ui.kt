package com.lorvoro.nook_client.me

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.app.Activity
import android.content.Intent
import com.lorvoro.nook_client.host.AnimatedScreen
import com.lorvoro.nook_client.host.Screen
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** This area's own reading of the screen (companion of [Screen]): typing, and whether a button takes taps. */
internal object Ui {
    private val opened = mutableListOf<ActivityController<*>>()

    /** Opens [cls] as the app would start it; [closeAll] ends it. */
    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { opened += it }

    /**
     * Ends every activity [open] started (a test's last step): one left running keeps its
     * composition, and the next test's screens then stop recomposing under this host.
     */
    fun closeAll() {
        opened.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        Screen.idle()
    }

    /** Whether any text on screen contains [text]. */
    fun shown(text: String) = Screen.texts().any { it.contains(text) }

    /** The class of the next activity the app started, if any. */
    fun nextStarted() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    /** Types [text] into the top text field a character at a time, as a keyboard does (it replaces what the field holds). */
    fun type(text: String) {
        for (end in 1..text.length) {
            val field = Screen.nodes().lastOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } ?: error("No text field on screen")
            field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text.take(end)))
            Screen.idle()
        }
    }

    /** Whether the clickable element (the top one) whose text contains [label] is enabled. */
    fun enabled(label: String): Boolean {
        return AnimatedScreen.clickable(label).config.getOrNull(SemanticsProperties.Disabled) == null
    }
}

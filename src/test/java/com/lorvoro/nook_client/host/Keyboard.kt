package com.lorvoro.nook_client.host

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

/** Typing into the text fields on screen, as a person does with the keyboard (companion of [Screen]). */
object Keyboard {
    /** Replaces the text of the top editable field on screen with [text]. */
    fun type(text: String) {
        val field = Screen.nodes().lastOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } ?: error("No text field; texts: ${Screen.texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        Screen.idle()
    }
}

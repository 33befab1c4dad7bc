package com.lorvoro.nook_client.host

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

/** Typing into the text fields on screen, as a person does with the keyboard (companion of [Screen]). */
object Keyboard {
    private fun fields(): List<SemanticsNode> {
        fun roots(view: View): List<RootForTest> = when (view) {
            is RootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            if (node.config.getOrNull(SemanticsActions.SetText) != null) all += node
            node.children.forEach(::walk)
        }
        Screen.windows().flatMap(::roots).forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return all
    }

    /** Replaces the text of the top editable field on screen with [text]. */
    fun type(text: String) {
        val field = fields().lastOrNull() ?: error("No text field; texts: ${Screen.texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        Screen.idle()
    }
}

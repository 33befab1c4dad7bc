/*
 * Applied as a semantics block, it sets the node's designInfoProvider to the given measurer each
 * time semantics are built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lorvoro.nook_client.page.home.task

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer2
import androidx.constraintlayout.compose.designInfoProvider

internal class DesignInfoBinder(private val measurer: Measurer2) : Function1<SemanticsPropertyReceiver, kotlin.Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.designInfoProvider = measurer
    }
}

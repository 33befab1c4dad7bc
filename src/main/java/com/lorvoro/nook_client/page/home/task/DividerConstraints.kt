/*
 * Stretches an element across the parent's width and places it 8dp above the divider line, with a
 * height that follows its content.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

private class DividerConstraints(
    private val dividerLine: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.apply {
            // Only the bottom edge is anchored vertically, so taller content grows the element
            // upward.
            bottom.linkTo(dividerLine.top, margin = 8.dp)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            width = Dimension.fillToConstraints
            height = Dimension.wrapContent
        }
    }
}

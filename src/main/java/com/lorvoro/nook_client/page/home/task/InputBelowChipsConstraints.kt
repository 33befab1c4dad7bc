/*
 * Stretches an element across the parent's width and down the gap between the input's bottom
 * barrier and the top of the chips row.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.Dimension

private class InputBelowChipsConstraints(
    private val inputBottomBarrier: ConstraintLayoutBaseScope.HorizontalAnchor,
    private val middleChipsRow: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.apply {
            top.linkTo(inputBottomBarrier)
            bottom.linkTo(middleChipsRow.top)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            width = Dimension.fillToConstraints
            // The height comes only from the two vertical anchors, so it changes whenever the
            // input or the chips row moves.
            height = Dimension.fillToConstraints
        }
    }
}

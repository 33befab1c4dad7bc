/*
 * Pins the right avatar to the parent's end at a fixed width and the parent's full height; its
 * start edge is what the left constraint links to.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

internal class AvatarRightConstraint(
    private val trailing: Dp,
    private val rightWidth: Dp
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.end.linkTo(constrainScope.parent.end, margin = trailing)
        constrainScope.top.linkTo(constrainScope.parent.top)
        constrainScope.bottom.linkTo(constrainScope.parent.bottom)
        // With trailing 16dp and width 64dp, its start lands 80dp in from the parent's end.
        constrainScope.width = Dimension.value(rightWidth)
        constrainScope.height = Dimension.fillToConstraints
    }
}

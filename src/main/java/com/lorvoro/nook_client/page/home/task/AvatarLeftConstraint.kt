/*
 * Constrains a left-side element between the parent's start and the right avatar's start, anchored
 * to the parent's bottom.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class AvatarLeftConstraint(
    private val leading: Dp,
    private val rightAvatarRef: ConstrainedLayoutReference,
    private val spacing: Dp,
    private val leftBottomPadding: Dp
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope.start.linkTo(constrainScope.parent.start, margin = leading)
        constrainScope.end.linkTo(rightAvatarRef.start, margin = spacing)
        constrainScope.bottom.linkTo(constrainScope.parent.bottom, margin = leftBottomPadding)
        // With leading 16dp, spacing 8dp and the right avatar starting at 280dp, the width
        // resolves to 280 - 8 - 16 = 256dp.
        constrainScope.width = Dimension.fillToConstraints
        constrainScope.height = Dimension.wrapContent
    }
}

/*
 * Supplies a ConstraintLayout constraint block for the background element, anchoring it to the
 * sibling editRef rather than to the parent's bottom.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

/** Nook 背景图：水平居中，底部对齐 editRef 上边，上移 bgToEditTopGap。 */
private class AvatarBgConstraints(
    private val editRef: ConstrainedLayoutReference,
    private val bgToEditTopGap: Dp,
    private val circleSize: Dp,
    private val avatarSize: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerHorizontallyTo(constrainAs.parent)
        // The margin lifts the bottom above editRef's top: a top at 300dp with a 12dp gap puts the
        // bottom at 288dp.
        constrainAs.bottom.linkTo(editRef.top, bgToEditTopGap)
        // The box is square only when circleSize equals avatarSize.
        constrainAs.width = Dimension.value(circleSize)
        constrainAs.height = Dimension.value(avatarSize)
    }
}

/*
 * Supplies a ConstraintLayout constraint block that pins a fixed avatarSize square to the parent's
 * bottom edge, centred horizontally.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

/** Nook 主图：水平居中、底对齐父容器。 */
private class AvatarConstraints(
    private val contentBottomGap: Dp,
    private val avatarSize: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerHorizontallyTo(constrainAs.parent)
        // The bottom sits contentBottomGap above the parent's bottom: a 16dp gap leaves 16dp below
        // the image.
        constrainAs.bottom.linkTo(constrainAs.parent.bottom, contentBottomGap)
        constrainAs.width = Dimension.value(avatarSize)
        constrainAs.height = Dimension.value(avatarSize)
    }
}

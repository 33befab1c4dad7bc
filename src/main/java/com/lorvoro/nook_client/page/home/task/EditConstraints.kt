/*
 * Supplies a ConstraintLayout constraint block that centres the edit element horizontally, with a
 * fixed editH height and its width following its content.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

/** 编辑控件：水平居中、底对齐父容器。 */
private class EditConstraints(
    private val contentBottomGap: Dp,
    private val editH: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerHorizontallyTo(constrainAs.parent)
        // The bottom sits contentBottomGap above the parent's bottom.
        constrainAs.bottom.linkTo(constrainAs.parent.bottom, contentBottomGap)
        constrainAs.width = Dimension.wrapContent
        constrainAs.height = Dimension.value(editH)
    }
}

/*
 * Constrains a composable to the area below a divider line: its top sits on the divider's bottom,
 * and it stretches to the parent's bottom, start and end.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

private class DividerLineConstraints(
    private val dividerLine: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(dividerLine.bottom)
            bottom.linkTo(parent.bottom)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            // fillToConstraints sizes both dimensions to the space between the linked anchors
            // rather than to the content.
            width = Dimension.fillToConstraints
            height = Dimension.fillToConstraints
        }
    }
}

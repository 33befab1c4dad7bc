package com.lorvoro.nook_client.page.home.task

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

/**
 * Constrains a composable to span the parent's full width, with its bottom 50 dp above the
 * parent's bottom.
 */
private object FillParentConstraints : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            bottom.linkTo(parent.bottom, margin = 50.dp)
            // Only width is set, so height keeps the scope's default.
            width = Dimension.fillToConstraints
        }
    }
}

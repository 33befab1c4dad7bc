/*
 * Measures and places a ConstraintLayout's children. performMeasure solves the constraint set into
 * a size and fills a placeables map, which performLayout then reads to position each child. Both
 * state reads subscribe this measurement, so a change to either state triggers a new pass.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lorvoro.nook_client.page.home.task

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer2

internal class AvatarConstraintPolicy(
    val contentTracker: MutableState<*>,
    val measurer: Measurer2,
    val constraintSet: ConstraintSetForInlineDsl,
    val optimizationLevel: Int,
    val remeasureRequesterState: MutableState<*>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Filled by performMeasure and then read by performLayout. A fresh map is made on each
        // measure call, so placeables from an earlier pass are never reused.
        val placeables = mutableMapOf<Measurable, Placeable>()
        // Reading the states makes this measurement depend on them
        contentTracker.value
        val size: IntSize =
            measurer.performMeasure(
                constraints,
                layoutDirection,
                constraintSet,
                measurables,
                placeables,
                optimizationLevel,
            )
        // Read after measuring as well, so flipping this state forces a new measurement.
        remeasureRequesterState.value
        // The layout takes the size the measurer solved, not the incoming constraints.
        return layout(size.width, size.height) {
            with(measurer) { performLayout(measurables, placeables) }
        }
    }
}

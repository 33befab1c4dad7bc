/*
 * Draws a six-axis radar chart in Compose, taking six scores after padding or trimming. A scale
 * ceiling is worked out from the largest score. A translucent polygon is drawn on a Canvas over a
 * grid drawable, and a custom Layout sets a name and a value beside each vertex. The Canvas and
 * the label overlay share one 160dp square and the same angle rule, so vertex i of the polygon and
 * label pair i sit on the same axis. Labels are anchored to the outer radius rather than to each
 * data point, so they stay put as scores change.
 */
package com.lorvoro.nook_client.page.energy

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 六维能量雷达图：网格底图 + 数据多边形 + 顶点标签。
 * 顶点顺序：健康(-90°)、才(-30°)、社交(30°)、财富(90°)、爱(150°)、运动(210°)。
 */
@Composable
fun EnergyRadarView(scores: List<Float>, modifier: Modifier = Modifier) {
    // Forces exactly six entries: extras are dropped and gaps are filled with 0f, so [3, 8]
    // becomes [3, 8, 0, 0, 0, 0]; keyed on scores, it reruns only when the list compares unequal.
    val dataScores = remember(scores) {
        if (scores.size >= 6) scores.take(6) else scores + List(6 - scores.size) { 0f }
    }
    // Index order here must match the angle index used by both the Canvas and the overlay;
    // reordering this list alone would put names on the wrong axes.
    val labels = listOf(
        stringResource(R.string.energy_dimension_health),
        stringResource(R.string.energy_dim_art),
        stringResource(R.string.energy_dim_social),
        stringResource(R.string.energy_dim_wealth),
        stringResource(R.string.energy_dimension_love),
        stringResource(R.string.energy_dim_sport),
    )
    // Sets the scale: if the largest score is 12, fullScore is 15 and a 12 reaches 80% of the
    // radius.
    val fullScore = remember(dataScores) { dataScores.calculateRadarFullScore() }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The grid image, the polygon canvas and the label overlay all fill this one square, so
        // their centers and radii coincide; labels are offset past the vertices and can land
        // outside it.
        Box(Modifier.size(160.dp), contentAlignment = Alignment.Center) {
            Image(
                painter = painterResource(R.drawable.energy_radar_grid),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            Canvas(modifier = Modifier.fillMaxSize()) {
                val centerX = size.width / 2f
                val centerY = size.height / 2f
                // A score equal to fullScore lands on the edge of the circle inscribed in the
                // square.
                val radius = size.minDimension / 2f
                val dataPath = Path()
                dataScores.forEachIndexed { index, score ->
                    val value = score.coerceAtLeast(0f)
                    // fullScore is never below 5 from calculateRadarFullScore, and no score
                    // exceeds it, so ratio stays within 0..1.
                    val ratio = value / fullScore.coerceAtLeast(1f)
                    val dataRadius = radius * ratio
                    // Index 0 sits at -π/2, straight up because y grows downward, and each step
                    // adds 60° clockwise on screen, so index 3 is straight down.
                    val angle = -PI.toFloat() / 2f + (2f * PI.toFloat() / 6f) * index
                    val x = centerX + dataRadius * cos(angle)
                    val y = centerY + dataRadius * sin(angle)
                    // The first vertex starts the path, later ones join it, and close() links the
                    // last vertex back to the top.
                    if (index == 0) {
                        dataPath.moveTo(x, y)
                    } else {
                        dataPath.lineTo(x, y)
                    }
                }
                dataPath.close()
                // Fill is drawn first so the opaque 2dp outline sits on top of it.
                drawPath(dataPath, color = ColorPalette.energyRadarPolygon.copy(alpha = 0.28f))
                drawPath(
                    dataPath,
                    color = ColorPalette.energyRadarPolygon,
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
            // Receives the padded list, so it can index 0..5 without bounds checks.
            RadarLabelsOverlay(
                scores = dataScores,
                labels = labels,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
private fun RadarLabelsOverlay(
    scores: List<Float>,
    labels: List<String>,
    modifier: Modifier = Modifier,
) {
    val labelColor = ColorPalette.energyRadarLabel
    val valueColor = ColorPalette.textPrimary
    // Children are emitted in pairs, name at even index and value at odd index; placeLabels relies
    // on that through index*2 and index*2+1.
    Layout(
        modifier = modifier,
        content = {
            repeat(6) { index ->
                Text(
                    text = labels[index],
                    color = labelColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                // toInt truncates toward zero: 7.9 shows 7, and -3.2 shows -3 even though the
                // polygon clamps that point to the center.
                Text(
                    text = scores[index].toInt().toString(),
                    color = valueColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
            }
        },
    ) { measurables, constraints ->
        val labelGapPx = 4.dp.toPx()
        val valueGapPx = 1.dp.toPx()
        val sideGapPx = 24.dp.toPx()

        // Loosened minimums let each Text keep its natural size instead of being stretched to fill
        // the square.
        val placeables = measurables.map { measurable ->
            measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
        }
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        val centerX = width / 2f
        val centerY = height / 2f
        // Same radius as the Canvas, so each label anchor is the polygon's full-score position on
        // that axis.
        val radius = minOf(width, height) / 2f

        layout(width, height) {
            fun vertexPoint(index: Int): Pair<Float, Float> {
                // Same angle as the Canvas formula with the terms reordered.
                val angle = index * (2f * PI.toFloat() / 6f) + -PI.toFloat() / 2f
                val x = centerX + radius * cos(angle)
                val y = centerY + radius * sin(angle)
                return x to y
            }

            fun placeLabels(index: Int, x: Float, y: Float) {
                val labelPlaceable = placeables[index * 2]
                val valuePlaceable = placeables[index * 2 + 1]
                val labelX: Int
                val labelY: Int
                val valueX: Int
                val valueY: Int

                when (index) {
                    // With the top vertex at y = 0, an 8px gap, a 16px value and a 22px name, the
                    // value goes at y = -24 and the name at about -48 after the 2px value gap,
                    // both above the square.
                    0 -> {
                        // 顶部顶点：数值在下、名称在上
                        valueX = (x - valuePlaceable.width / 2f).toInt()
                        valueY = (y - labelGapPx - valuePlaceable.height).toInt()
                        labelX = (x - labelPlaceable.width / 2f).toInt()
                        labelY = (valueY - valueGapPx - labelPlaceable.height).toInt()
                        // placeRelative mirrors x in right-to-left layouts.
                        labelPlaceable.placeRelative(labelX, labelY)
                        valuePlaceable.placeRelative(valueX, valueY)
                    }
                    // Right-hand vertices push the anchor right by sideGapPx so the text clears
                    // the polygon; cases 4 and 5 mirror this to the left.
                    1 -> {
                        val anchorX = x + sideGapPx
                        labelX = (anchorX - labelPlaceable.width / 2f).toInt()
                        // The upper-right name ends labelGapPx above the vertex, with its value
                        // stacked underneath.
                        labelY = (y - labelGapPx - labelPlaceable.height).toInt()
                        valueX = (anchorX - valuePlaceable.width / 2f).toInt()
                        valueY = (labelY + labelPlaceable.height + valueGapPx).toInt()
                        labelPlaceable.placeRelative(labelX, labelY)
                        valuePlaceable.placeRelative(valueX, valueY)
                    }
                    2 -> {
                        val anchorX = x + sideGapPx
                        labelX = (anchorX - labelPlaceable.width / 2f).toInt()
                        // The lower-right name ends 2dp above the vertex, so the pair straddles
                        // it.
                        labelY = (y - labelPlaceable.height - 2.dp.toPx()).toInt()
                        valueX = (anchorX - valuePlaceable.width / 2f).toInt()
                        valueY = (labelY + labelPlaceable.height + valueGapPx).toInt()
                        labelPlaceable.placeRelative(labelX, labelY)
                        valuePlaceable.placeRelative(valueX, valueY)
                    }
                    3 -> {
                        // The bottom vertex hangs the name below the point, with the value under
                        // it.
                        labelX = (x - labelPlaceable.width / 2f).toInt()
                        labelY = (y + labelGapPx).toInt()
                        valueX = (x - valuePlaceable.width / 2f).toInt()
                        valueY = (labelY + labelPlaceable.height + valueGapPx).toInt()
                        labelPlaceable.placeRelative(labelX, labelY)
                        valuePlaceable.placeRelative(valueX, valueY)
                    }
                    4 -> {
                        val anchorX = x - sideGapPx
                        labelX = (anchorX - labelPlaceable.width / 2f).toInt()
                        labelY = (y - labelPlaceable.height - 2.dp.toPx()).toInt()
                        valueX = (anchorX - valuePlaceable.width / 2f).toInt()
                        valueY = (labelY + labelPlaceable.height + valueGapPx).toInt()
                        labelPlaceable.placeRelative(labelX, labelY)
                        valuePlaceable.placeRelative(valueX, valueY)
                    }
                    5 -> {
                        val anchorX = x - sideGapPx
                        labelX = (anchorX - labelPlaceable.width / 2f).toInt()
                        labelY = (y - labelGapPx - labelPlaceable.height).toInt()
                        valueX = (anchorX - valuePlaceable.width / 2f).toInt()
                        valueY = (labelY + labelPlaceable.height + valueGapPx).toInt()
                        labelPlaceable.placeRelative(labelX, labelY)
                        valuePlaceable.placeRelative(valueX, valueY)
                    }
                }
            }

            // Only indexes 0..5 reach the when, so every child pair is placed exactly once.
            repeat(6) { index ->
                val (x, y) = vertexPoint(index)
                placeLabels(index, x, y)
            }
        }
    }
}

// 满分取最大值向上取整到 5 的倍数，最小为 5
private fun List<Float>.calculateRadarFullScore(): Float {
    // An empty list gets the minimum scale of 5.
    if (isEmpty()) return 5f
    val maxScore = maxOrNull() ?: 0f
    // All-zero or all-negative scores also fall back to 5, so the polygon collapses to the center.
    if (maxScore <= 0f) return 5f
    // Rounds up to the next multiple of 5: 12 gives ceil(2.4) = 3, so 15; 10 stays 10; 0.1 gives
    // 5.
    val levels = ceil(maxScore / 5f).toInt()
    // maxScore is positive here, so levels is at least 1 and the result is at least 5.
    return (levels * 5).coerceAtLeast(5).toFloat()
}

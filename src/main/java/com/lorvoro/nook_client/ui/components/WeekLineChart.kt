/*
 * Draws a seven-point weekly line chart on a Compose Canvas, using both Compose draw calls and the
 * native android.graphics canvas it wraps. WeekLineChart checks and clamps the input, then
 * drawWeekLineChart lays out a plot rectangle inside fixed paddings and draws the optional axis
 * lines, the Y percent labels and the weekday labels. With no positive value it draws a
 * placeholder and stops. Otherwise the values become points, smoothCubicTo turns them into a
 * curve, and drawWeekLineMaskedFill paints the faded area beneath it. The stroke, the peak's
 * dashed line, the peak dot and the optional callout are then drawn in that order, each on top of
 * the one before.
 */
package com.lorvoro.nook_client.ui.components

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import kotlin.math.abs

/**
 * Serves both as the required input length and, through DATA_SIZE - 1, as the number of equal
 * horizontal gaps between points, so labels and points share one x spacing.
 */
private const val DATA_SIZE = 7
/**
 * One label per data index, Monday to Sunday; each is placed at the same x as the point with its
 * index.
 */
private val X_LABELS = listOf("一", "二", "三", "四", "五", "六", "日")

/** Y 轴刻度（百分比），竖直排列在图表**左侧**（与 X 轴底部标签对称）。 */
private val Y_AXIS_LABEL_PERCENTS = listOf(20, 40, 60, 80, 100)

/** 100% 刻度标签相对画布顶部的垂直偏移。 */
private val Y_AXIS_100_LABEL_TOP_OFFSET = 8.dp

/** Y 轴刻度标签与折线绘制区左边缘之间的水平留白（dp）。 */
private val Y_AXIS_LABEL_GAP_TO_PLOT_END = 6.dp

/**
 * X 轴星期标签相对折线区底边的垂直位移（dp），默认在 [Y_AXIS_LABEL_GAP_TO_PLOT_END] 基础上再往下约 9dp；
 * 可再加大或减小该值微调。
 */
private val X_AXIS_LABEL_GAP_TO_PLOT_END = Y_AXIS_LABEL_GAP_TO_PLOT_END + 9.dp

// ── 调色 ────────────────────────────────────────────────────────────────

private val LINE_COLOR = ColorPalette.theme
/**
 * The fill gradient runs vertically from this colour at the plot top to FILL_GRADIENT_BOTTOM at
 * the plot bottom.
 */
private val FILL_GRADIENT_TOP = ColorPalette.chartBlue77B0FF_alphaCC
private val FILL_GRADIENT_BOTTOM = ColorPalette.chartBlue77B0FF_clear
private val AXIS_LABEL_COLOR = ColorPalette.profileTextPlaceholder
/** 刻度标签主色 */
private val CHART_INNER_TEXT_COLOR = Color(0xFF424242)
/** Y 轴百分比标签色（略浅于底部星期） */
private val Y_AXIS_LABEL_COLOR = Color(0xFFB0B0B0)
private val AXIS_GUIDE_LINE_COLOR = AXIS_LABEL_COLOR.copy(alpha = 0.9f)
private val DASHED_LINE_COLOR = ColorPalette.theme.copy(alpha = 0.5f)
private val CALLOUT_BG = Color.White

/** 峰值气泡相对峰值点水平偏移（dp），右侧不够时改放左侧 */
private val CALLOUT_ANCHOR_GAP = 12.dp

private val PEAK_POINT_FILL = ColorPalette.theme
private val PEAK_POINT_BORDER = ColorPalette.white

/**
 * The stops match the mask stops in drawWeekLineMaskedFill, so the stroke fades at the ends
 * exactly like the fill. Each alpha is scaled by base.alpha: a fully opaque base gives 0, 0.4, 1,
 * 1, 0.4 across the plot width.
 */
private fun weekLineStrokeHorizontalBrush(
    contentLeft: Float,
    contentRight: Float,
    base: Color,
): Brush = Brush.linearGradient(
    0f to base.copy(alpha = 0f),
    0.05f to base.copy(alpha = base.alpha * 0.4f),
    0.35f to base.copy(alpha = base.alpha),
    0.7f to base.copy(alpha = base.alpha),
    1f to base.copy(alpha = base.alpha * 0.4f),
    start = Offset(contentLeft, 0f),
    end = Offset(contentRight, 0f),
)

/**
 * 按面路径 [fillPath] 做竖直渐变填充，再用 DST_IN 水平遮罩让填充在左右两端淡出：
 * 最左端完全透明，5% 处约 40% 不透明，35%~70% 为实色，最右端回到约 40%。
 */
private fun drawWeekLineMaskedFill(
    canvas: Canvas,
    fillPath: Path,
    contentLeft: Float,
    contentTop: Float,
    contentRight: Float,
    contentBottom: Float,
) {
    // internalPath is only reachable on the Android-backed Path; any other Path implementation is
    // rejected with an exception.
    if (fillPath !is AndroidPath) {
        throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
    }
    val internalPath = fillPath.internalPath
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            0f,
            contentTop,
            0f,
            contentBottom,
            FILL_GRADIENT_TOP.toArgb(),
            FILL_GRADIENT_BOTTOM.toArgb(),
            Shader.TileMode.CLAMP,
        )
    }
    // The mask gradient is purely horizontal, so any constant y works here; the vertical midpoint
    // is simply used for it.
    val yMid = (contentTop + contentBottom) / 2f
    val edgeAlpha = 0.4f
    // With edgeAlpha 0.4 this gives (255 * 0.4).toInt() = 102, the mask alpha at the 5% and 100%
    // stops.
    val a = (255f * edgeAlpha).toInt().coerceIn(0, 255)
    val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            contentLeft,
            yMid,
            contentRight,
            yMid,
            intArrayOf(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.argb(a, 255, 255, 255),
                android.graphics.Color.WHITE,
                android.graphics.Color.WHITE,
                android.graphics.Color.argb(a, 255, 255, 255),
            ),
            floatArrayOf(0f, 0.05f, 0.35f, 0.7f, 1f),
            Shader.TileMode.CLAMP,
        )
        // DST_IN keeps what is already in the layer (the fill) and multiplies its alpha by the
        // mask's alpha, so where the mask is transparent the fill is erased.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    // The offscreen layer isolates the DST_IN step: only the fill drawn into this layer is masked,
    // not labels or axis lines already on the canvas. Its bounds also clip the fill to the plot
    // rectangle.
    val layer = canvas.saveLayer(
        contentLeft,
        contentTop,
        contentRight,
        contentBottom,
        null as Paint?,
    )
    canvas.drawPath(internalPath, fillPaint)
    canvas.drawRect(
        contentLeft,
        contentTop,
        contentRight,
        contentBottom,
        maskPaint,
    )
    // Composites the masked layer back onto the canvas; it must follow both draws, or the mask
    // would not yet have been applied.
    canvas.restoreToCount(layer)
}

/**
 * 周期折线：
 * - 渐变填充 + 单独描边曲线
 * - 峰值点高亮 + 过点竖直虚线 + 浮动卡片
 * - 底部 X 轴星期标签（一-日）
 *
 * @param data 7 个点的数值（0~100，顺序：周一到周日）；个数不为 7 时不绘制。没有大于 0 的点时显示「暂无数据」占位。
 * @param peakCalloutText 峰值浮动卡片文案，传 null 或空白时隐藏。
 * @param showAxisLines 是否绘制左侧 Y 轴线与底部 X 轴线，默认 false。
 */
@Composable
fun WeekLineChart(
    data: List<Float>,
    peakCalloutText: String? = null,
    showAxisLines: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when data changes. A list of the wrong length becomes null and nothing is
    // drawn; values are clamped to 0..100, so 124 becomes 100 and -5 becomes 0.
    val safeData = remember(data) {
        if (data.size != DATA_SIZE) null else data.map { it.coerceIn(0f, 100f) }
    }
    Box(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // With null data the whole canvas stays empty, labels included.
            val series = safeData ?: return@Canvas
            drawWeekLineChart(
                data = series,
                peakCalloutText = peakCalloutText,
                showAxisLines = showAxisLines,
            )
        }
    }
}

private fun DrawScope.drawWeekLineChart(
    data: List<Float>,
    peakCalloutText: String?,
    showAxisLines: Boolean,
) {
    val w = size.width
    val h = size.height
    // 四周留白：左侧放 Y 轴刻度标签，底部放 X 轴星期标签。
    val padStart = 28.dp.toPx()
    val padEnd = 16.dp.toPx()
    val padTop = 18.dp.toPx()
    val padBottom = 24.dp.toPx()

    // The plot rectangle; every point, label and clamp below is positioned relative to these four
    // edges.
    val contentLeft = padStart
    val contentTop = padTop
    val contentRight = w - padEnd
    val contentBottom = h - padBottom
    val contentW = contentRight - contentLeft
    val contentH = contentBottom - contentTop

    // 左侧 Y 轴线与底部 X 轴线（可选；默认 false 不绘制）
    if (showAxisLines) {
        val axisStroke = 1.dp.toPx()
        drawLine(
            color = AXIS_GUIDE_LINE_COLOR,
            start = Offset(contentLeft, contentTop),
            end = Offset(contentLeft, contentBottom),
            strokeWidth = axisStroke,
        )
        drawLine(
            color = AXIS_GUIDE_LINE_COLOR,
            start = Offset(contentLeft, contentBottom),
            end = Offset(contentRight, contentBottom),
            strokeWidth = axisStroke,
        )
    }

    val axisLabelPaint = Paint().apply {
        isAntiAlias = true
        color = Y_AXIS_LABEL_COLOR.toArgb()
        textSize = 10.sp.toPx()
        typeface = chartInnerTextTypeface()
    }
    // X 轴星期与峰值气泡文字用深灰色
    val xLabelPaint = Paint().apply {
        isAntiAlias = true
        color = CHART_INNER_TEXT_COLOR.toArgb()
        textSize = 12.sp.toPx()
        typeface = chartInnerTextTypeface()
    }

    // 左侧竖直排列 20% … 100% 刻度标签，与绘制区左边缘留缝隙
    axisLabelPaint.textAlign = Paint.Align.LEFT
    // The widest label sets the column, so the left-aligned text starts at contentLeft minus that
    // width minus the gap, and the widest label ends exactly one gap before the plot.
    val yLabelMaxW = Y_AXIS_LABEL_PERCENTS.maxOf { axisLabelPaint.measureText("${it}%") }
    val yLabelRight = contentLeft - yLabelMaxW - Y_AXIS_LABEL_GAP_TO_PLOT_END.toPx()
    // Shifts every label down by the fixed offset plus half the text height, so the 100% label's
    // top sits that offset below the canvas top. The offset is measured from the canvas top, not
    // from contentTop.
    val yLabelTopOffset = Y_AXIS_100_LABEL_TOP_OFFSET.toPx() + (axisLabelPaint.descent() - axisLabelPaint.ascent()) / 2f
    Y_AXIS_LABEL_PERCENTS.forEach { pct ->
        val text = "${pct}%"
        // Labels are spaced by contentH / 5 per 20% step: with contentH 150, 100% is at the offset
        // and 20% is 120 px below it.
        val textCenterY = (100 - pct) / 100f * contentH + yLabelTopOffset
        // Because ascent is negative, subtracting (descent + ascent) / 2 converts the wanted
        // vertical centre into the baseline drawText expects.
        drawContext.canvas.nativeCanvas.drawText(
            text,
            yLabelRight,
            textCenterY - (axisLabelPaint.descent() + axisLabelPaint.ascent()) / 2f,
            axisLabelPaint,
        )
    }

    // 底部星期文字：贴近图表区域底边绘制
    X_LABELS.forEachIndexed { idx, label ->
        val innerPad = xLabelPaint.measureText(label)
        // Subtracting half the label width centres the left-aligned text on its column. With
        // contentW 300, index 3 sits at contentLeft + 150.
        val x = contentLeft + idx.toFloat() / (DATA_SIZE - 1) * contentW - innerPad / 2f
        drawContext.canvas.nativeCanvas.drawText(
            label,
            x,
            contentBottom + X_AXIS_LABEL_GAP_TO_PLOT_END.toPx(),
            xLabelPaint,
        )
    }

    // After clamping, a series of all zeros or negatives counts as empty. The early return below
    // then skips the curve, the peak and the callout.
    val hasData = data.any { it > 0f }
    if (!hasData) {
        // 暂无数据时显示「—— 暂无数据 ——」轻量占位
        val emptyPaint = Paint().apply {
            isAntiAlias = true
            color = CHART_INNER_TEXT_COLOR.toArgb()
            textSize = 12.sp.toPx()
            typeface = chartInnerTextTypeface()
            textAlign = Paint.Align.CENTER
        }
        val cx = (contentLeft + contentRight) / 2f
        // The placeholder sits 60% of the plot height above the bottom edge.
        val textBaseline = contentBottom - contentH * 0.6f
        // 文字两侧各一段短横线
        val linePaint = Paint().apply {
            isAntiAlias = true
            color = AXIS_LABEL_COLOR.toArgb()
            strokeWidth = 1.dp.toPx()
        }
        val gap = 16.dp.toPx()
        val halfLen = 36.dp.toPx()
        val textHalf = emptyPaint.measureText("暂无数据") / 2f
        // Only the outer ends of the two dashes are clamped to the plot, so on a very narrow plot
        // the dashes shrink from the outside in.
        val leftStart = (cx - textHalf - gap - halfLen).coerceAtLeast(contentLeft)
        val leftEnd = cx - textHalf - gap
        val rightStart = cx + textHalf + gap
        val rightEnd = (cx + textHalf + gap + halfLen).coerceAtMost(contentRight)
        drawContext.canvas.nativeCanvas.drawLine(leftStart, textBaseline, leftEnd, textBaseline, linePaint)
        drawContext.canvas.nativeCanvas.drawLine(rightStart, textBaseline, rightEnd, textBaseline, linePaint)
        drawContext.canvas.nativeCanvas.drawText(
            "暂无数据",
            cx,
            textBaseline - (emptyPaint.descent() + emptyPaint.ascent()) / 2f,
            emptyPaint,
        )
        return
    }

    // Maps index to x and value to y with y growing downward. For example, with contentH 150, a
    // value of 50 lands 75 px above contentBottom.
    val points = data.mapIndexed { idx, v ->
        val px = contentLeft + idx.toFloat() / (DATA_SIZE - 1) * contentW
        val py = contentBottom - contentH * (v / 100f)
        Offset(px, py)
    }

    // 渐变填充：曲线下方区域，左右两端淡出
    val fillPath = Path().apply {
        // The curve is closed down to the plot bottom at both end x positions, so the filled area
        // lies between the curve and the bottom edge.
        if (points.isNotEmpty()) {
            moveTo(points[0].x, points[0].y)
            // Passing contentTop and contentBottom as the Y limits keeps every control point, and
            // therefore the curve, inside the plot.
            smoothCubicTo(points, this, contentTop, contentBottom)
            lineTo(points.last().x, contentBottom)
            lineTo(points[0].x, contentBottom)
            close()
        }
    }
    // The fill is drawn before the stroke so that the line stays visible on top of it.
    val nativeCanvas = drawContext.canvas.nativeCanvas
    drawWeekLineMaskedFill(
        canvas = nativeCanvas,
        fillPath = fillPath,
        contentLeft = contentLeft,
        contentTop = contentTop,
        contentRight = contentRight,
        contentBottom = contentBottom,
    )

    // 折线描边：两端透明、中段实色（与面形渐变无关）
    val strokePath = Path().apply {
        // Same curve as the fill but left open, so the bottom edge and the two verticals are not
        // stroked.
        if (points.isNotEmpty()) {
            moveTo(points[0].x, points[0].y)
            smoothCubicTo(points, this, contentTop, contentBottom)
        }
    }
    drawPath(
        path = strokePath,
        brush = weekLineStrokeHorizontalBrush(
            contentLeft = contentLeft,
            contentRight = contentRight,
            base = LINE_COLOR,
        ),
        style = Stroke(width = 2.dp.toPx()),
    )

    // 峰值点（最大值）：实心点 + 白色描边
    val maxIndex = data.indices.maxByOrNull { data[it] } ?: 0
    val peak = points[maxIndex]

    // 过峰值点竖直向下画虚线到绘制区底边
    run {
        // Drawn before the dot so that the dot covers the dashed line's upper end.
        val p = Paint().apply {
            isAntiAlias = true
            color = DASHED_LINE_COLOR.toArgb()
            style = Paint.Style.STROKE
            strokeWidth = 1.5.dp.toPx()
            pathEffect = DashPathEffect(
                floatArrayOf(6.dp.toPx(), 4.dp.toPx()),
                0f,
            )
        }
        drawContext.canvas.nativeCanvas.drawLine(
            peak.x,
            peak.y,
            peak.x,
            contentBottom,
            p,
        )
    }

    val outerR = 5.dp.toPx()
    val borderWidth = 1.5.dp.toPx()
    // Both circles share one radius. The centred stroke puts half of the white ring inside the
    // filled dot and half outside it.
    drawCircle(
        color = PEAK_POINT_FILL,
        radius = outerR,
        center = peak,
    )
    drawCircle(
        color = PEAK_POINT_BORDER,
        radius = outerR,
        center = peak,
        style = Stroke(width = borderWidth),
    )

    // 峰值气泡：放在峰值点下方约 14dp；水平方向优先放右侧，放不下改放左侧
    val calloutText = peakCalloutText?.takeIf { it.isNotBlank() }
    if (calloutText != null) {
        val padH = 12.dp.toPx()
        val padV = 4.dp.toPx()
        val textWidth = xLabelPaint.measureText(calloutText)
        val textHeight = xLabelPaint.descent() - xLabelPaint.ascent()
        val rectW = textWidth + padH * 2
        val rectH = textHeight + padV * 2
        val verticalGap = 14.dp.toPx()
        // coerceIn would require contentBottom - rectH >= contentTop, so the two bounds are applied
        // separately; when the plot is shorter than the bubble, the top bound wins.
        val rectTop = (peak.y + verticalGap).coerceAtMost(contentBottom - rectH).coerceAtLeast(contentTop)
        val bubbleGap = CALLOUT_ANCHOR_GAP.toPx()
        // Right placement is tried first. For example, with the peak at x 300, a gap of 36 px, a
        // bubble width of 100 px and contentRight 400, 336 + 100 exceeds 400, so the bubble flips
        // to start at 164.
        val rightPlacedLeft = peak.x + bubbleGap
        val leftPlacedLeft = peak.x - bubbleGap - rectW
        val fitRight = rightPlacedLeft + rectW <= contentRight
        val opposingLeft = if (fitRight) rightPlacedLeft else leftPlacedLeft
        // Keeps the chosen left edge within the plot horizontally, whichever side was picked.
        val finalLeft = opposingLeft.coerceIn(contentLeft, contentRight - rectW)
        // Half the height as the corner radius gives fully rounded, pill-shaped ends.
        val radius = rectH / 2f

        val calloutRect = RectF(
            finalLeft,
            rectTop,
            finalLeft + rectW,
            rectTop + rectH,
        )
        val shadowBlur = 18.dp.toPx()
        val shadowDy = 2.dp.toPx()
        val shadowPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = CALLOUT_BG.toArgb()
            setShadowLayer(shadowBlur, 0f, shadowDy, 0x1A1E2D5A)
        }
        // The shadow layer on the fill paint draws the blurred drop shadow and the white body in a
        // single call, before the border.
        drawContext.canvas.nativeCanvas.drawRoundRect(calloutRect, radius, radius, shadowPaint)

        val strokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = 0xFFF5F7FFu.toInt()
            strokeWidth = 1.5.dp.toPx()
        }
        drawContext.canvas.nativeCanvas.drawRoundRect(calloutRect, radius, radius, strokePaint)

        // xLabelPaint is shared with the weekday labels, which have already been drawn
        // left-aligned, so switching it to CENTER here affects only the callout text.
        xLabelPaint.textAlign = Paint.Align.CENTER
        val baselineY = calloutRect.centerY() - (xLabelPaint.ascent() + xLabelPaint.descent()) / 2f
        drawContext.canvas.nativeCanvas.drawText(
            calloutText,
            calloutRect.centerX(),
            baselineY,
            xLabelPaint,
        )
    }
}

/**
 * Weight 500 needs the weight-based create overload available from API 28; older devices fall back
 * to the normal style.
 */
private fun chartInnerTextTypeface(): Typeface =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(Typeface.DEFAULT, 500, false)
    } else {
        Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }

/**
 * Catmull-Rom 风格的三阶贝塞尔平滑。
 *
 * 关键约束：
 * - 用「上一点 / 下一点」 的差来估算切线，避免用「下一段的斜率」污染当前段控制点。
 * - 控制点 Y 值 clamp 回 `[minY, maxY]`，杜绝任何坐标轴之外的拐曲。
 */
private fun smoothCubicTo(
    pts: List<Offset>,
    path: Path,
    minY: Float,
    maxY: Float,
) {
    // Fewer than two points leave no segment to draw.
    if (pts.size < 2) return
    val slopes = FloatArray(pts.size)
    for (k in pts.indices) {
        // Each slope uses the neighbours on either side. Endpoints fall back to a one-sided
        // difference: index 0 pairs itself with index 1.
        val pa = pts[(k - 1).coerceAtLeast(0)]
        val pb = pts[(k + 1).coerceAtMost(pts.size - 1)]
        val dx = pb.x - pa.x
        // Guards against division by a near-zero x difference by dividing by 1 instead.
        val sdx = dx.takeIf { abs(it) > 0.001f } ?: 1f
        var m = (pb.y - pa.y) / sdx
        // 贴近上下边界（0.5px 内）的点斜率强制为 0：保证曲线不会从边界拉出额外的弧形
        val isTermV = abs(pts[k].y - maxY) <= 0.5f || abs(pts[k].y - minY) <= 0.5f
        if (isTermV) m = 0f
        slopes[k] = m
    }
    // Each segment becomes one cubic whose control points sit one third and two thirds of the way
    // along dx. For example, p0 (0, 100) with slope -0.5 and dx 60 gives c1 = (20, 90).
    for (i in 0 until pts.size - 1) {
        val p0 = pts[i]
        val p1 = pts[i + 1]
        val dx = p1.x - p0.x
        // 简单 Catmull-Rom：控制点取源点 ± 当前斜率 × dx * 1/3
        val c1x = p0.x + dx / 3f
        // A cubic Bezier stays inside the convex hull of its four points. Clamping both control
        // points, with the endpoints already in range, keeps the whole segment within minY..maxY.
        val c1y = (p0.y + slopes[i] * dx / 3f).coerceIn(minY, maxY)
        val c2x = p1.x - dx / 3f
        val c2y = (p1.y - slopes[i + 1] * dx / 3f).coerceIn(minY, maxY)
        path.cubicTo(c1x, c1y, c2x, c2y, p1.x, p1.y)
    }
}

// ── 预览 ────────────────────────────────────────────────────────────────

@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF, widthDp = 360, heightDp = 200)
@Composable
private fun WeekLineChartPreview() {
    // The preview data includes values above 100 (124 and 102), which exercises the clamping in
    // WeekLineChart.
    NookclientTheme {
        WeekLineChart(
            data = listOf(56f, 124f, 102f, 58f, 87f, 76f, 47f),
            peakCalloutText = "今日热度高地",
        )
    }
}

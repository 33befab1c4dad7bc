/*
 * Draws the scan screen's mask: a translucent dark layer over the whole view, a centered rounded
 * square hole erased from it, and four half-transparent white corner brackets hugging the hole.
 * All sizes are dp values turned into pixels once, from display density, when the view is built.
 * onDraw paints the mask first, then erases the hole, then adds the corners, so each step covers
 * the one before. getScanFrameRect repeats the same centering math so callers get the hole's
 * bounds in view coordinates; both read the current width and height, so their results only fit
 * the laid-out size.
 */
package com.lorvoro.nook_client.qrscan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * 扫码界面中间镂空区域绘制（仅负责遮罩+镂空+四角绘制）
 */
class ScanOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    /**
     * Side of the square hole in pixels; for example, at density 3 it is 855 px.
     */
    private val scanFrameSizePx = 285 * density
    private val cornerLengthPx = 24 * density
    /**
     * Thickness of each bracket leg; it is slightly thinner than the 6 dp arc radius, so the
     * quarter disk at each corner is a little wider than the legs.
     */
    private val cornerWidthPx = 5 * density
    private val cornerArcRadiusPx = 6 * density

    private val overlayPaint = Paint().apply {
        // Alpha 0x66 is about 40% opaque black.
        color = Color.parseColor("#66000000")
        style = Paint.Style.FILL
    }
    private val cornerFillPaint = Paint().apply {
        color = Color.WHITE
        // 127 of 255 makes the white corners roughly half transparent.
        alpha = 127
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val clearPaint = Paint().apply {
        // CLEAR wipes the pixels it covers instead of painting them, which is how the hole is cut
        // from the mask drawn before it.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The full-view mask must come first; the hole is then erased out of it.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), overlayPaint)

        // Centers the hole; for example, width 1080 and frame 855 give left 112.5. If the view is
        // narrower than the frame, left is negative and the hole runs past the edges.
        val left = (width - scanFrameSizePx) / 2f
        val top = (height - scanFrameSizePx) / 2f
        val right = left + scanFrameSizePx
        val bottom = top + scanFrameSizePx
        val holeRect = RectF(left, top, right, bottom)

        // Uses the same radius as the corner arcs, so the brackets' outer edges follow the hole's
        // rounded corners.
        canvas.drawRoundRect(holeRect, cornerArcRadiusPx, cornerArcRadiusPx, clearPaint)

        drawCorner(canvas, holeRect, Corner.TOP_LEFT)
        drawCorner(canvas, holeRect, Corner.TOP_RIGHT)
        drawCorner(canvas, holeRect, Corner.BOTTOM_RIGHT)
        drawCorner(canvas, holeRect, Corner.BOTTOM_LEFT)
    }

    /**
     * Each bracket is built from two legs of thickness cornerWidthPx. The legs start one arc
     * radius in from the corner and end cornerLengthPx from it. The corner itself is filled by a
     * quarter disk, drawn with useCenter set, of radius cornerArcRadiusPx.
     */
    private fun drawCorner(canvas: Canvas, rect: RectF, corner: Corner) {
        when (corner) {
            Corner.TOP_LEFT -> {
                canvas.drawRect(
                    rect.left, rect.top + cornerArcRadiusPx,
                    rect.left + cornerWidthPx, rect.top + cornerLengthPx,
                    cornerFillPaint
                )
                canvas.drawRect(
                    rect.left + cornerArcRadiusPx, rect.top,
                    rect.left + cornerLengthPx, rect.top + cornerWidthPx,
                    cornerFillPaint
                )
                val arcRect = RectF(
                    rect.left, rect.top,
                    rect.left + cornerArcRadiusPx * 2,
                    rect.top + cornerArcRadiusPx * 2
                )
                // Arc angles run clockwise from 3 o'clock, so 180 to 270 degrees is the upper-left
                // quarter of a circle centered one radius in from the corner.
                canvas.drawArc(arcRect, 180f, 90f, true, cornerFillPaint)
            }
            Corner.TOP_RIGHT -> {
                canvas.drawRect(
                    rect.right - cornerLengthPx, rect.top,
                    rect.right - cornerArcRadiusPx, rect.top + cornerWidthPx,
                    cornerFillPaint
                )
                canvas.drawRect(
                    rect.right - cornerWidthPx, rect.top + cornerArcRadiusPx,
                    rect.right, rect.top + cornerLengthPx,
                    cornerFillPaint
                )
                val arcRect = RectF(
                    rect.right - cornerArcRadiusPx * 2, rect.top,
                    rect.right, rect.top + cornerArcRadiusPx * 2
                )
                // 270 to 360 degrees is the upper-right quarter.
                canvas.drawArc(arcRect, 270f, 90f, true, cornerFillPaint)
            }
            Corner.BOTTOM_RIGHT -> {
                canvas.drawRect(
                    rect.right - cornerWidthPx, rect.bottom - cornerLengthPx,
                    rect.right, rect.bottom - cornerArcRadiusPx,
                    cornerFillPaint
                )
                canvas.drawRect(
                    rect.right - cornerLengthPx, rect.bottom - cornerWidthPx,
                    rect.right - cornerArcRadiusPx, rect.bottom,
                    cornerFillPaint
                )
                val arcRect = RectF(
                    rect.right - cornerArcRadiusPx * 2, rect.bottom - cornerArcRadiusPx * 2,
                    rect.right, rect.bottom
                )
                // 0 to 90 degrees is the lower-right quarter.
                canvas.drawArc(arcRect, 0f, 90f, true, cornerFillPaint)
            }
            Corner.BOTTOM_LEFT -> {
                canvas.drawRect(
                    rect.left + cornerArcRadiusPx, rect.bottom - cornerWidthPx,
                    rect.left + cornerLengthPx, rect.bottom,
                    cornerFillPaint
                )
                canvas.drawRect(
                    rect.left, rect.bottom - cornerLengthPx,
                    rect.left + cornerWidthPx, rect.bottom - cornerArcRadiusPx,
                    cornerFillPaint
                )
                val arcRect = RectF(
                    rect.left, rect.bottom - cornerArcRadiusPx * 2,
                    rect.left + cornerArcRadiusPx * 2, rect.bottom
                )
                // 90 to 180 degrees is the lower-left quarter.
                canvas.drawArc(arcRect, 90f, 90f, true, cornerFillPaint)
            }
        }
    }

    /** 获取镂空矩形 */
    fun getScanFrameRect(): RectF {
        // Must stay in step with onDraw's hole math. Before layout, width and height are 0, so at
        // density 3 this gives left and top of -427.5.
        val left = (width - scanFrameSizePx) / 2f
        val top = (height - scanFrameSizePx) / 2f
        val right = left + scanFrameSizePx
        val bottom = top + scanFrameSizePx
        return RectF(left, top, right, bottom)
    }

    private enum class Corner { TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT }
}

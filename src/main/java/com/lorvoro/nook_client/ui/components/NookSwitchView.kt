/*
 * Draws and animates a fixed-size two-state switch as a classic Android View. The logical
 * isChecked flag and the visual thumbProgress (0 to 1) are kept apart: a state change sets the
 * flag at once, then snaps or animates the progress, and each progress change redraws. A tap
 * released inside the view runs performClick and setCheckedInternal, which notifies the listener,
 * while setCheckedFromExternal changes state without notifying. onDraw derives the track colors,
 * the thumb position and the small line left of the thumb from thumbProgress alone.
 */
package com.lorvoro.nook_client.ui.components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.roundToInt

class NookSwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Changes before any animation starts, so isChecked() can report the new value while the thumb
     * is still moving.
     */
    private var isChecked: Boolean = false
    private var onCheckedChangeListener: ((NookSwitchView, Boolean) -> Unit)? = null

    /**
     * Read once. dpToPx rounds to the nearest pixel (28dp at density 2.75 gives 77px), while
     * dpToPxFloat keeps fractions for drawing.
     */
    private val density: Float = resources.displayMetrics.density
    private fun dpToPx(dp: Float): Int = (dp * density + 0.5f).toInt()
    private fun dpToPxFloat(dp: Float): Float = dp * density

    companion object {
        // Розміри з дизайну, у dp.
        private const val DESIGN_TRACK_W_DP = 64f
        private const val DESIGN_TRACK_H_DP = 28f
        /**
         * With 2dp padding per side the thumb travels 64 - 4 - 39 = 21dp and sits (28 - 24) / 2 =
         * 2dp from the top.
         */
        private const val DESIGN_THUMB_W_DP = 39f
        private const val DESIGN_THUMB_H_DP = 24f
        private const val DESIGN_INNER_PAD_DP = 2f

        // Розміри риски ліворуч від ручки.
        private const val DESIGN_LINE_W_DP = 1f
        private const val DESIGN_LINE_H_DP = 10f

        private const val ANIM_MS = 180L

        // Риска малюється лише після 8% ходу ручки і коли зазор від лівого краю не менший за 4dp.
        private const val MIN_THUMB_PROGRESS_FOR_LINE = 0.08f
        /**
         * The gap equals 21dp × progress, so 4dp is reached only near progress 0.19, which makes
         * the gap check the stricter one.
         */
        private const val MIN_GAP_FOR_LINE_DP = 4f

        // Кольори треку: вимкнено -> увімкнено.
        private const val COLOR_TRACK_ON_FILL = 0xFF2EC04F.toInt()
        private const val COLOR_TRACK_OFF_FILL = 0xFFBCBCBF.toInt()
        private const val COLOR_TRACK_ON_STROKE = 0xFF27A343.toInt()
        private const val COLOR_TRACK_OFF_STROKE = 0xFFA8A8AB.toInt()

        /**
         * Fast start, slow end: t = 0.5 gives 1 - 0.5³ = 0.875, and the clamped input keeps the
         * result in 0..1.
         */
        private fun easeCubicOut(t: Float): Float {
            val x = 1f - t.coerceIn(0f, 1f)
            return 1f - x * x * x
        }

        // Інтерполює RGB; результат завжди непрозорий.
        private fun lerpColor(from: Int, to: Int, t: Float): Int {
            // The alpha bytes of both inputs are ignored, and each channel moves linearly, e.g.
            // 200 towards 100 at t = 0.25 gives 175.
            val tt = t.coerceIn(0f, 1f)
            val fr = (from shr 16) and 0xFF
            val fg = (from shr 8) and 0xFF
            val fb = from and 0xFF

            val tr = (to shr 16) and 0xFF
            val tg = (to shr 8) and 0xFF
            val tb = to and 0xFF

            val r = (fr + (tr - fr) * tt).roundToInt().coerceIn(0, 255)
            val g = (fg + (tg - fg) * tt).roundToInt().coerceIn(0, 255)
            val b = (fb + (tb - fb) * tt).roundToInt().coerceIn(0, 255)
            return 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
        }
    }

    private val paintTrackFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val paintTrackStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private val paintThumb = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    private val paintLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    private val trackRect = RectF()
    private val thumbRect = RectF()

    /**
     * Every animation start and every snap cancels this first, so only one animation writes
     * thumbProgress.
     */
    private var animator: ValueAnimator? = null
    /**
     * 0 is the off position and colors, 1 the on ones. The setter clamps and invalidates, so each
     * animation frame redraws.
     */
    private var thumbProgress: Float = 0f // 0..1
        set(value) {
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    init {
        paintTrackStroke.strokeWidth = dpToPxFloat(1f)
        setClickable(true)
    }

    fun isChecked(): Boolean = isChecked

    fun setOnCheckedChangeListener(listener: ((NookSwitchView, Boolean) -> Unit)?) {
        onCheckedChangeListener = listener
    }

    /**
     * Never calls the listener, so it may be called from inside it. If the state already matches,
     * a running animation is dropped and the thumb jumps to the matching end, undoing any
     * half-finished move.
     */
    fun setCheckedFromExternal(checked: Boolean, animate: Boolean = true) {
        if (isChecked == checked) {
            animator?.cancel()
            animator = null
            // Стан уже збігається: вирівнюємо прогрес ручки з логічним станом.
            thumbProgress = if (checked) 1f else 0f
            invalidate()
            return
        }
        isChecked = checked
        if (animate) {
            animateProgressTo(if (checked) 1f else 0f)
        } else {
            animator?.cancel()
            thumbProgress = if (checked) 1f else 0f
            invalidate()
        }
    }

    /**
     * Tap path: after updating the flag and starting the motion it calls the listener, which sees
     * the new state and may still reverse it through setCheckedFromExternal, as NookSwitch does.
     */
    private fun setCheckedInternal(checked: Boolean, animate: Boolean) {
        if (isChecked == checked) return
        isChecked = checked
        if (animate) {
            animateProgressTo(if (checked) 1f else 0f)
        } else {
            animator?.cancel()
            thumbProgress = if (checked) 1f else 0f
            invalidate()
        }
        onCheckedChangeListener?.invoke(this, isChecked)
    }

    private fun animateProgressTo(target: Float) {
        animator?.cancel()
        // Starting from the current progress keeps reversals smooth: from 0.4 towards 0, at half
        // time the eased 0.875 gives 0.4 - 0.4 × 0.875 = 0.05.
        val start = thumbProgress
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = ANIM_MS
            interpolator = LinearInterpolator()
            addUpdateListener { a ->
                val t = (a.animatedValue as Float).coerceIn(0f, 1f)
                // Час анімації лінійний, easing cubic-out застосовується тут.
                val te = easeCubicOut(t)
                thumbProgress = start + (target - start) * te
            }
            start()
        }
    }

    /**
     * Ignores the parent's specs and always requests 64 × 28 dp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            dpToPx(DESIGN_TRACK_W_DP),
            dpToPx(DESIGN_TRACK_H_DP)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width.toFloat()
        val h = height.toFloat()
        val trackW = dpToPxFloat(DESIGN_TRACK_W_DP)
        val trackH = dpToPxFloat(DESIGN_TRACK_H_DP)
        // If the granted size differs, the track keeps its design size and is centred in it.
        val left0 = (w - trackW) / 2f
        val top0 = (h - trackH) / 2f

        canvas.save()
        canvas.translate(left0, top0)

        val radius = trackH / 2f

        val fill = lerpColor(COLOR_TRACK_OFF_FILL, COLOR_TRACK_ON_FILL, thumbProgress)
        val stroke = lerpColor(COLOR_TRACK_OFF_STROKE, COLOR_TRACK_ON_STROKE, thumbProgress)

        paintTrackFill.color = fill
        paintTrackStroke.color = stroke

        // Fill
        trackRect.set(0f, 0f, trackW, trackH)
        canvas.drawRoundRect(trackRect, radius, radius, paintTrackFill)

        // Stroke (1dp, по центру лінії)
        val sw = paintTrackStroke.strokeWidth
        // A stroke is centred on its path, so insetting by half its width keeps it inside the
        // track.
        val inset = sw / 2f
        trackRect.set(inset, inset, trackW - inset, trackH - inset)
        canvas.drawRoundRect(trackRect, trackRect.height() / 2f, trackRect.height() / 2f, paintTrackStroke)

        // Thumb (39x24) + line in the gap left of the thumb
        val thumbPad = dpToPxFloat(DESIGN_INNER_PAD_DP)
        val thumbW = dpToPxFloat(DESIGN_THUMB_W_DP)
        val thumbH = dpToPxFloat(DESIGN_THUMB_H_DP)

        val travel = (trackW - 2 * thumbPad - thumbW).coerceAtLeast(0f)
        val thumbLeft = thumbPad + travel * thumbProgress
        val thumbTop = (trackH - thumbH) / 2f
        val thumbRadius = thumbH / 2f

        // Прозорість риски зростає разом із прогресом ручки.
        val lineRevealAlpha = thumbProgress.coerceIn(0f, 1f)

        fun drawThumbLine() {
            val mg = dpToPxFloat(MIN_GAP_FOR_LINE_DP)
            if (lineRevealAlpha <= MIN_THUMB_PROGRESS_FOR_LINE || (thumbLeft - thumbPad) < mg) {
                return
            }
            val lineW = dpToPxFloat(DESIGN_LINE_W_DP)
            val lineH = dpToPxFloat(DESIGN_LINE_H_DP)
            val gap = dpToPxFloat(1f)
            // Centres the 1dp line in the gap: at progress 1 the gap spans 2..23dp and its middle
            // is 12.5dp, so the line covers 12..13dp. It is then held 1dp clear of the thumb and
            // skipped if that pushes it into the padding.
            var lineLeft = (thumbPad + thumbLeft) / 2f - lineW / 2f
            val maxLineRight = thumbLeft - gap
            if (lineLeft + lineW > maxLineRight) {
                lineLeft = maxLineRight - lineW
            }
            if (lineLeft < thumbPad) {
                return
            }
            // The line fades in with progress, and its alpha is restored to opaque after drawing.
            paintLine.alpha = (lineRevealAlpha * 255f).roundToInt().coerceIn(0, 255)
            val lineTop = (trackH - lineH) / 2f
            canvas.drawRect(lineLeft, lineTop, lineLeft + lineW, lineTop + lineH, paintLine)
            paintLine.alpha = 255
        }

        drawThumbLine()

        thumbRect.set(thumbLeft, thumbTop, thumbLeft + thumbW, thumbTop + thumbH)
        canvas.drawRoundRect(thumbRect, thumbRadius, thumbRadius, paintThumb)

        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                true
            }
            MotionEvent.ACTION_UP -> {
                // Only a release inside the bounds counts as a tap, and ACTION_CANCEL is consumed
                // without toggling.
                if (event.x in 0f..width.toFloat() && event.y in 0f..height.toFloat()) {
                    performClick()
                }
                true
            }
            MotionEvent.ACTION_CANCEL -> true
            else -> super.onTouchEvent(event)
        }
    }

    override fun performClick(): Boolean {
        // super.performClick runs any click listener and accessibility reporting even when the
        // toggle is then skipped.
        super.performClick()
        if (!isEnabled) return false
        setCheckedInternal(!isChecked, animate = true)
        return true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.45f
    }
}

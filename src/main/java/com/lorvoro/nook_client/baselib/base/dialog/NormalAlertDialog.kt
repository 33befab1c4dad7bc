/*
 * Builds and shows a confirm/cancel alert from plain views instead of a layout file. The setters
 * store text, cancelability and callbacks and return the builder for chaining. show() then builds
 * a fresh view tree and AlertDialog on each call, so later setter calls affect only later shows.
 * Title and content views are added only when non-blank, while the two weighted pill buttons
 * always appear.
 */
package com.lorvoro.nook_client.baselib.base.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

class NormalAlertDialog(private val context: Context) {
    /**
     * Defaults used when the matching setter is never called.
     */
    private var title: String = "提示"
    private var content: String = ""
    private var confirmText: String = "确定"
    private var cancelText: String = "取消"
    private var cancelable: Boolean = true
    private var onConfirmListener: (() -> Unit)? = null
    private var onCancelListener: (() -> Unit)? = null

    fun setTitle(title: String) = apply { this.title = title }
    fun setContent(content: String) = apply { this.content = content }
    fun setConfirmText(text: String) = apply { this.confirmText = text }
    fun setCancelText(text: String) = apply { this.cancelText = text }
    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
    fun setOnConfirmListener(listener: () -> Unit) = apply { this.onConfirmListener = listener }
    fun setOnCancelListener(listener: () -> Unit) = apply { this.onCancelListener = listener }

    fun show() {
        // Build custom layout: white rounded card + pill-shaped buttons
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The card has 22dp side padding and a 35dp corner radius; its white fill is what
            // shows once the window background is made transparent after show().
            setPadding(dp(22f), dp(20f), dp(22f), dp(16f))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(35f).toFloat()
                setColor(Color.WHITE)
            }
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        if (title.isNotBlank()) {
            root.addView(
                TextView(context).apply {
                    text = title
                    textSize = 17f
                    setTextColor(Color.parseColor("#111111"))
                    setTypeface(typeface, Typeface.BOLD)
                    gravity = Gravity.START
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }

        if (content.isNotBlank()) {
            root.addView(
                TextView(context).apply {
                    text = content
                    textSize = 14f
                    setTextColor(Color.parseColor("#6B7280"))
                    gravity = Gravity.START
                    setLineSpacing(dp(2f).toFloat(), 1f)
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = if (title.isNotBlank()) dp(10f) else 0 }
            )
        }

        val buttonRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val buttonRowParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(18f) }
        root.addView(buttonRow, buttonRowParams)

        val cancelBtn = createPillButton(cancelText, "#111111", "#E5E5EA")
        val confirmBtn = createPillButton(confirmText, "#FFFFFF", "#111111")

        // Zero width with weight 1 splits the row evenly, and the 8dp margins on the facing sides
        // make a 16dp gap between the buttons. Cancel is added first, so it sits on the start
        // side.
        val buttonLp = LinearLayout.LayoutParams(0, dp(58f), 1f).apply { marginEnd = dp(8f) }
        buttonRow.addView(cancelBtn, buttonLp)
        val buttonLp2 = LinearLayout.LayoutParams(0, dp(58f), 1f).apply { marginStart = dp(8f) }
        buttonRow.addView(confirmBtn, buttonLp2)

        val dialog = AlertDialog.Builder(context)
            .setView(root)
            .setCancelable(cancelable)
            .create()

        // dismiss() does not fire the dialog's cancel listener, so onCancelListener runs once per
        // tap here.
        cancelBtn.setOnClickListener {
            onCancelListener?.invoke()
            dialog.dismiss()
        }
        confirmBtn.setOnClickListener {
            onConfirmListener?.invoke()
            dialog.dismiss()
        }
        // Fires when the dialog is cancelled without the buttons, e.g. by back press, which only
        // happens when cancelable is true.
        dialog.setOnCancelListener {
            onCancelListener?.invoke()
        }

        dialog.show()
        // Window background and width are set after show(), once the dialog is created. The width
        // is 90% of the screen, e.g. 1080 px gives 972 px.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.9f).roundToInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Corner radius 29dp is half of the 58dp button height from show(), giving fully rounded ends.
     */
    private fun createPillButton(text: String, color: String, bg: String): TextView = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Color.parseColor(color))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(29f).toFloat()
            setColor(Color.parseColor(bg))
        }
        isClickable = true
        isFocusable = true
    }

    /**
     * Rounds to the nearest pixel, e.g. 58dp at density 2.75 is 159.5, giving 160.
     */
    private fun dp(value: Float): Int = (value * context.resources.displayMetrics.density).roundToInt()
}

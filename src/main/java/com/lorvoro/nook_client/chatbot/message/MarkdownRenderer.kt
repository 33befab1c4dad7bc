/*
 * Lazily builds and caches three Markwon renderers that differ only in text and divider colour,
 * each styled by MarkwonStylePlugin. All getters share one lock and return the cached instance
 * after the first build. applyBaseStyle separately sets a TextView's size, line spacing and letter
 * spacing.
 */
package com.lorvoro.nook_client.chatbot.message

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import com.lorvoro.nook_client.ui.theme.ColorPalette
import io.noties.markwon.Markwon

/**
 * Markwon 单例，提供全局复用的 Markdown 渲染实例。
 * 延迟初始化。
 * 自定义插件规则集中在 [MarkwonStylePlugin]：
 * - heading: 统一字号加粗，去掉默认缩放，并加顶部间距
 * - thematicBreak: 分割线颜色与高度由调用版本指定
 * - bullet: 无序列表项目符号宽度与 list-item 颜色
 * - letterSpacing: 每次 setText 后由插件施加
 */
object MarkdownRenderer {

    /**
     * Volatile makes an instance written under the lock visible to the unlocked first read, and
     * the two fields below work the same way.
     */
    @Volatile
    private var instance: Markwon? = null

    @Volatile
    private var lightInstance: Markwon? = null

    @Volatile
    private var thinkingInstance: Markwon? = null

    /**
     * 默认版本：文字使用 textPrimary，分割线使用 divider。
     */
    fun get(context: Context): Markwon {
        // The second null check inside the lock stops two threads racing on first use from
        // building two instances.
        return instance ?: synchronized(this) {
            // Using the application context keeps the cached instance from holding on to an
            // Activity.
            instance ?: buildMarkwon(
                context.applicationContext,
                ColorPalette.textPrimary.toArgb(),
                ColorPalette.divider.toArgb()
            ).also { instance = it }
        }
    }

    /**
     * 思维链专用版本：文字使用半透明灰色，分割线使用 divider。
     */
    fun getThinking(context: Context): Markwon {
        return thinkingInstance ?: synchronized(this) {
            // The literal is too large for Int, so it is a Long. toInt keeps its ARGB bits,
            // including the 0xCC alpha.
            thinkingInstance ?: buildMarkwon(
                context.applicationContext,
                0xCC8C8C8C.toInt(),
                ColorPalette.divider.toArgb()
            ).also { thinkingInstance = it }
        }
    }

    /**
     * 浅色版本：白色文字，分割线为 20% 不透明度的白色。
     */
    fun getLight(context: Context): Markwon {
        return lightInstance ?: synchronized(this) {
            lightInstance ?: buildMarkwon(
                context.applicationContext,
                ColorPalette.white.toArgb(),
                ColorPalette.white.copy(alpha = 0.2f).toArgb()
            ).also { lightInstance = it }
        }
    }

    /**
     * Pixel sizes come from the density seen at the first build and stay fixed in the cached
     * instance.
     */
    private fun buildMarkwon(context: Context, textColor: Int, hrColor: Int): Markwon {
        val density = context.resources.displayMetrics.density
        val headingFontSize = 16.dp(density)
        val extraTopPadding = 8.dp(density)
        val hrExtraMargin = 8.dp(density)
        return Markwon.builder(context)
            .usePlugin(MarkwonStylePlugin(
                hrColor = hrColor,
                textColor = textColor,
                density = density,
                headingFontSizePx = headingFontSize,
                headingExtraTopPx = extraTopPadding,
                hrExtraMarginPx = hrExtraMargin,
            ))
            .build()
    }

    /**
     * Rounds half up, so 1 dp at density 2.625 gives 3.125, which truncates to 3 px.
     */
    private fun Int.dp(density: Float): Int = (this * density + 0.5f).toInt()

    /**
     * 统一基准样式：正文字号 14 * scale dp，行高 24 * scale dp，字间距 0.05。
     * @param scale 作用于字号与行高。
     */
    fun applyBaseStyle(textView: TextView, density: Float, scale: Float = 1f) {
        val textSizePx = (14 * scale * density + 0.5f).toInt()
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx.toFloat())
        textView.setTextColor(ColorPalette.textPrimary.toArgb())
        // 控制行间距：行高 24 * scale dp，减去字号即为额外行间距
        val lineHeightPx = (24 * scale * density + 0.5f).toInt()
        // At scale 1 and density 3, text is 42 px and line height is 72 px, so 30 px is added to
        // each line.
        val lineGapPx = lineHeightPx - textSizePx
        textView.setLineSpacing(lineGapPx.toFloat(), 1f)
        textView.letterSpacing = 0.05f
        textView.setIncludeFontPadding(false)
        textView.setPadding(0, 0, 0, 0)
    }
}

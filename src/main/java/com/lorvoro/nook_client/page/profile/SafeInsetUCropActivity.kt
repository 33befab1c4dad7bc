/*
 * Extends UCropActivity so the crop screen sits below the status bar. After the base setup, it
 * makes the window fit system windows, paints both system bars black with light icons, and adds
 * the status-bar height to the top padding of the toolbar, or of the content view if no toolbar is
 * found.
 */
package com.lorvoro.nook_client.page.profile

import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.yalantis.ucrop.R
import com.yalantis.ucrop.UCropActivity

/**
 * 继承原生 UCropActivity，手动为顶部应用状态栏 Inset
 */
class SafeInsetUCropActivity : UCropActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, true)

        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK

        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false

        applyTopInsetToToolbarOrContent()
    }

    private fun applyTopInsetToToolbarOrContent() {
        // 优先给真实 Toolbar 叠加状态栏高度
        val toolbarId = R.id.toolbar
        val target = findViewById(toolbarId) as View? ?: findViewById(android.R.id.content)

        // The padding is captured once so that repeated inset dispatches replace the added height
        // rather than stacking it.
        val originalPaddingTop = target.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(target) { v, insets ->
            val topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(
                v.paddingLeft,
                originalPaddingTop + topInset,
                v.paddingRight,
                v.paddingBottom
            )
            insets
        }
        // Requests an inset pass so the listener runs right away instead of waiting for the next
        // layout change.
        ViewCompat.requestApplyInsets(target)
    }
}

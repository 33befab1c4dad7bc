/*
 * Centered variant of BaseDialog: after the base class installs its Compose content, onCreate
 * centers the window and sizes it to wrap that content.
 */
package com.lorvoro.nook_client.baselib.base.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager

/**
 * 中间对话框基类，固定 Gravity.CENTER
 */
abstract class BaseAlertDialog @JvmOverloads constructor(
    context: Context,
    themeResId: Int = 0
) : BaseDialog(context, themeResId) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.apply {
            setGravity(Gravity.CENTER)
            // Transparent background so only the composed content's own shape shows.
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }
}

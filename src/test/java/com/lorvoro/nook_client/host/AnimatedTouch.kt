package com.lorvoro.nook_client.host

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View

/**
 * [Touch] for screens that animate without end (see [AnimatedScreen]): a finger held on the top
 * element whose text or description contains a label until [press]'s condition holds, the main
 * looper run one task at a time meanwhile, never idled.
 */
object AnimatedTouch {
    fun tap(label: String) {
        val end = System.currentTimeMillis() + 50
        press(label) { System.currentTimeMillis() >= end }
    }

    fun press(label: String, timeoutMillis: Long = 20_000, until: () -> Boolean) {
        Screen.roots().forEach { it.measureAndLayoutForTest() }
        val (root, node) = Touch.labelled(label).lastOrNull() ?: error("No \"$label\" on screen; texts: ${Screen.texts()}")
        val view = root as View
        val at = node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        // A finger on a touch screen (Compose widens small targets only for touch).
        fun event(action: Int) = MotionEvent.obtain(
            down, SystemClock.uptimeMillis(), action, 1,
            arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_FINGER }),
            arrayOf(MotionEvent.PointerCoords().apply { x = at.x; y = at.y; pressure = 1f; size = 1f }),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN))
        AnimatedScreen.runUntil(timeoutMillis, until)
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP))
    }
}

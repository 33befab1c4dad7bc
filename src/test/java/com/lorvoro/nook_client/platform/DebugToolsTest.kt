package com.lorvoro.nook_client.platform

import com.lorvoro.nook_client.FilePickerActivity
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.host.Screen
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The debug panel: a release build never opens it (isDebugBuild is false); opened directly, it works. */
@RunWith(RobolectricTestRunner::class)
class DebugToolsTest {
    @Test
    fun debugPanelShowsTheLogFilesWhenOpenedDirectly() {
        LogUtil.i("PlatformTest", "a line for the log viewer")
        val page = Robolectric.buildActivity(FilePickerActivity::class.java).setup().get()
        Screen.idle()
        assertFalse(Screen.texts().any { it.contains("调试面板") })

        page.showDebugPanel()
        waitLaidOut { Screen.texts().any { it.contains("调试面板") } }
        Screen.click("日志文件")
        // Today's log file is listed and read.
        waitLaidOut { Screen.texts().any { it.contains(LogUtil.getCurrentLogFile().name) && Regex("显示 [1-9]\\d* / ").containsMatchIn(it) } }
    }
}

/*
 * Holds a composable that draws a full-screen 45%-alpha black layer and centres
 * TaskLongPressMenuContent on it.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lorvoro.nook_client.ui.theme.ColorPalette

@Suppress("unused")
public object ComposableSingletonsTaskLongPressMenuDialogKt {
  // 半透明遮罩上居中显示长按菜单，各回调均为空操作。
  internal val longPressMenuOnScrim: @Composable () -> Unit = {
      Box(
          modifier = Modifier.fillMaxSize().background(ColorPalette.black_alpha45),
          contentAlignment = Alignment.Center,
      ) {
          // The menu content receives four empty lambdas, so any action it triggers does nothing
          // here.
          TaskLongPressMenuContent({}, {}, {},
              {})
      }
  }
}

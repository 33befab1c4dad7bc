/*
 * Fixed 20dp icon composables for the quick-create menu, plus two previews that wrap
 * TaskQuickCreateMenuItem in 16dp padding with empty click handlers.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Icon content and preview items for the task quick-create menu.
 */
internal object ComposableSingletonsTaskQuickCreateMenuKt {
  /**
   * Color.Unspecified leaves the drawable's own colors instead of tinting it with the content
   * color.
   */
  internal val `lambda$1713654801`: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_task_create), contentDescription =
        null, modifier = Modifier.size(20.dp), tint = Color.Unspecified)
  }

  /**
   * Image applies no tint by default, so the drawable draws as is.
   */
  internal val `lambda$_780180216`: @Composable () -> Unit = {
    Image(painter = painterResource(R.drawable.ic_long_task_create), contentDescription =
        null, modifier = Modifier.size(20.dp))
  }

  /**
   * The same icon as above, passed as the icon slot of the first preview item.
   */
  internal val `lambda$_673552663`: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_task_create), contentDescription =
        null, modifier = Modifier.size(20.dp), tint = Color.Unspecified)
  }

  internal val `lambda$1389258777`: @Composable () -> Unit = {
    Box(Modifier.padding(16.dp)) {
      // Arguments: an icon background color, the icon composable, two display strings and an empty
      // click lambda.
      TaskQuickCreateMenuItem(ColorPalette.taskQuickCreateItem1IconBg,
          `lambda$_673552663`, "创建任务", "添加单个任务", {})
    }
  }

  /**
   * The long-task icon, used by the second preview item.
   */
  internal val `lambda$_1654232284`: @Composable () -> Unit = {
    Image(painter = painterResource(R.drawable.ic_long_task_create), contentDescription =
        null, modifier = Modifier.size(20.dp))
  }

  internal val `lambda$_423036844`: @Composable () -> Unit = {
    Box(Modifier.padding(16.dp)) {
      // Same shape as the first item, with the second palette background and the long-task icon.
      TaskQuickCreateMenuItem(ColorPalette.taskQuickCreateItem2IconBg,
          `lambda$_1654232284`, "规划长期目标", "拆解阶段与任务", {})
    }
  }
}

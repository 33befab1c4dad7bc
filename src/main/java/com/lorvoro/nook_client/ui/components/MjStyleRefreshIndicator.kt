/*
 * Shows a pull-to-refresh status row built from a PullToRefreshState and a refreshing flag, and
 * emits nothing while the pull distance is zero and no refresh is running. The distance fraction
 * is read once and drives both the arrow's rotation and the choice of message, so the arrow flips
 * and the text changes to the release prompt at the same point, a fraction of 1. During a refresh
 * a spinner replaces the arrow and the loading text is shown, whatever the distance.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * MJ 风格的下拉刷新指示器组件
 *
 * 根据下拉距离和刷新状态显示不同的UI：
 * - 未触发：向下箭头 + 下拉提示文本
 * - 可释放：箭头旋转 + 释放提示文本
 * - 加载中：旋转菊花圈 + 加载提示文本
 *
 * @param state 下拉刷新的状态，用于获取当前下拉进度
 * @param isRefreshing 是否处于加载中状态
 * @param modifier 样式修饰符
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MjStyleRefreshIndicator(
    state: PullToRefreshState,
    isRefreshing: Boolean,
    modifier: Modifier = Modifier
) {
    // Text uses the auxiliary color, while the spinner uses the theme color.
    val primaryColor = ColorPalette.textAuxiliary
    // At or above 1 counts as past the threshold; for example, 0.5 shows the down arrow with the
    // pull prompt, and 1.2 shows the flipped arrow with the release prompt.
    val distance = state.distanceFraction

    // 只有在下拉中或加载中时才显示
    if (distance > 0f || isRefreshing) {
        // The row is at least 120dp wide, so shorter messages do not narrow it.
        Row(
            modifier = modifier.widthIn(min = 120.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This is checked before distance, so a refresh that starts while the pull is still
            // past the threshold shows the spinner, not the flipped arrow.
            if (isRefreshing) {
                // 加载中：显示菊花圈
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = ColorPalette.theme,
                    strokeWidth = 2.dp
                )
            } else {
                // 下拉中：显示向下箭头
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .graphicsLayer {
                            // 下拉达到阈值时箭头翻转180度
                            rotationZ = if (distance >= 1f) 180f else 0f
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The 20dp icon is centered in a 24dp box, the same size as the spinner, so
                    // the text does not shift when one replaces the other.
                    Image(
                        painter = painterResource(R.drawable.ic_chevron_down),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }

            // 显示文本
            val text: String = when {
                isRefreshing -> stringResource(R.string.pull_to_refresh_loading)
                // This is reached only when not refreshing, matching the arrow's flip condition.
                distance >= 1f -> stringResource(R.string.pull_to_refresh_release)
                else -> stringResource(R.string.pull_to_refresh_pull)
            }

            // The start padding keeps the message 8dp away from whichever icon precedes it.
            Text(
                text = text,
                modifier = Modifier.padding(start = 8.dp),
                color = primaryColor,
                fontSize = 14.sp
            )
        }
    }
}

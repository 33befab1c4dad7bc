/*
 * Shows a full-screen overlay holding a four-row action menu placed next to a touch point given in
 * window pixels. TaskLongPressMenuOverlay catches taps outside the panel to dismiss it, and places
 * a box around TaskLongPressMenuContent using computeTaskLongPressMenuOffsetPx. The panel's
 * measured width is fed back through onSizeChanged, so the offset is recomputed once the real
 * width is known. TaskLongPressMenuContent fixes the panel height and splits it into four equal
 * TaskLongPressMenuRow entries, each animating a pressed highlight and forwarding its click. The
 * height constants are shared by layout and positioning, so the height used for placement matches
 * the height drawn.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

import kotlin.math.roundToInt

/**
 * # 首页任务长按菜单
 */

private val TaskLongPressMenuMinWidth = 112.dp
/**
 * Used both as the panel's fixed drawn height and as the height the overlay positions with, so
 * changing it keeps the two in step.
 */
private val TaskLongPressMenuHeight = 148.dp

private val TaskLongPressMenuVerticalPadding = 8.dp

/**
 * Worked value: (148dp - 2 × 8dp) / 4 = 33dp per row, which exactly fills the padded column
 * because rows are spaced by 0dp.
 */
private val TaskLongPressMenuRowHeight = (TaskLongPressMenuHeight - TaskLongPressMenuVerticalPadding * 2) / 4

/**
 * # 首页任务长按：菜单浮层
 *
 * # 展示与交互
 *
 * - **容器**：`BoxWithConstraints` 全屏铺满；外层可点，点到外部 → [onDismissRequest] 关闭。
 * - **菜单位置**：菜单使用 `Modifier.offset`，按 [computeTaskLongPressMenuOffsetPx] 贴近 [touchInWindow] 摆放。
 * - **内层**：[TaskLongPressMenuContent]；内层可点吞事件，防止点面板内部冒泡到外层误关。
 * - **尺寸**：首帧用最小宽度与固定高度粗算；`onSizeChanged` 回写实测尺寸后按实测宽度重新计算位置。
 */
@Composable
fun TaskLongPressMenuOverlay(
    touchInWindow: Offset,
    onDismissRequest: () -> Unit,
    onStartTimeClick: () -> Unit,
    onEditClick: () -> Unit,
    onReminderClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    // Separate sources keep the outer dismiss clickable and the inner swallowing clickable from
    // sharing pressed state; both use no indication, so neither shows feedback.
    val overlayInteractionSource = remember { MutableInteractionSource() }
    val panelInteractionSource = remember { MutableInteractionSource() }
    val density = LocalDensity.current
    // Sizes are rounded to whole pixels because the offset calculation works in Int pixels against
    // the Int constraints below.
    val menuMinWidthPx = with(density) { TaskLongPressMenuMinWidth.roundToPx() }
    val menuHeightPx = with(density) { TaskLongPressMenuHeight.roundToPx() }
    val screenMarginPx = with(density) { 12.dp.roundToPx() }

    // Keyed on touchInWindow, so a new touch point resets the size to zero and the first placement
    // falls back to the minimum width until the panel is measured again.
    var panelSize by remember(touchInWindow) { mutableStateOf(IntSize.Zero) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = overlayInteractionSource,
                indication = null,
                onClick = onDismissRequest,
            ),
    ) {
        // The overlay fills its parent, so these maximum constraints are its pixel size and serve
        // as the screen bounds; the offset is relative to the overlay, so the touch point lines up
        // only when the overlay's top-left matches the window's.
        val screenW = constraints.maxWidth
        val screenH = constraints.maxHeight
        // Height is never measured; the fixed constant matches the .height applied inside
        // TaskLongPressMenuContent.
        val height = menuHeightPx

        Box(
            modifier = Modifier
                .wrapContentSize()
                .offset {
                    // The offset lambda reads panelSize during placement, so when onSizeChanged
                    // writes a new size the box is re-placed with the measured width instead of
                    // the 112dp guess.
                    val width =
                        if (panelSize.width > 0) panelSize.width else menuMinWidthPx
                    computeTaskLongPressMenuOffsetPx(
                        touchInWindow = touchInWindow,
                        menuWidthPx = width,
                        menuHeightPx = height,
                        screenWidthPx = screenW,
                        screenHeightPx = screenH,
                        marginPx = screenMarginPx,
                    )
                }
                .onSizeChanged { measured -> panelSize = measured }
                .clickable(
                    interactionSource = panelInteractionSource,
                    indication = null,
                    onClick = { },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // No modifier is passed, so the content's own size decides the wrap-content box and
            // thus the size reported to onSizeChanged.
            TaskLongPressMenuContent(
                onStartTimeClick = onStartTimeClick,
                onEditClick = onEditClick,
                onReminderClick = onReminderClick,
                onDeleteClick = onDeleteClick,
            )
        }
    }
}

/**
 * # 任务长按菜单面板（视觉 + 四行）
 *
 * # 展示要点
 *
 * - **容器**：固定高度 [TaskLongPressMenuHeight]，最小宽度 [TaskLongPressMenuMinWidth]，宽度取内容固有最大宽度。
 * - **圆角与描边**：22dp 圆角，0.5dp 外描边，面板底色填充。
 * - **四行布局**：上下 padding 各 [TaskLongPressMenuVerticalPadding]，四行等分为 [TaskLongPressMenuRowHeight]；
 *   行与行 `spacedBy(0.dp)`（无额外缝隙）。
 * - **内容**：按固定顺序排列「开始时间 → 编辑 → 提醒 → 删除」；各项图标见 **`ic_calendar` / `ic_edit` / `ic_bell` / `ic_delete`**。
 */
@Composable
fun TaskLongPressMenuContent(
    onStartTimeClick: () -> Unit,
    onEditClick: () -> Unit,
    onReminderClick: () -> Unit,
    onDeleteClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by border and clip so the outline and the clipped background follow the
    // same 22dp corners.
    val panelShape = RoundedCornerShape(22.dp)
    // width(IntrinsicSize.Max) sizes the column to its widest row's natural width, floored at the
    // 112dp minimum; the rows' fillMaxWidth then stretches every row to that width so all
    // highlights are equally wide.
    Column(
        modifier = modifier
            .height(TaskLongPressMenuHeight)
            .widthIn(min = TaskLongPressMenuMinWidth)
            .width(IntrinsicSize.Max)
            // 外描边 + 裁剪 + 面板底色。
            .border(
                width = 0.5.dp,
                color = ColorPalette.taskLongPressMenuBorder,
                shape = panelShape,
            )
            .clip(panelShape)
            .background(ColorPalette.taskLongPressMenuPanel)
            .padding(
                horizontal = 10.dp,
                vertical = TaskLongPressMenuVerticalPadding,
            ),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // One modifier is reused for all four rows so they share the same width rule and 33dp
        // height.
        val rowModifier = Modifier
            .fillMaxWidth()
            .height(TaskLongPressMenuRowHeight)
        TaskLongPressMenuRow(
            iconRes = R.drawable.ic_calendar,
            label = stringResource(R.string.task_list_long_press_menu_start_time),
            onClick = onStartTimeClick,
            modifier = rowModifier,
        )
        TaskLongPressMenuRow(
            iconRes = R.drawable.ic_edit,
            label = stringResource(R.string.task_list_long_press_menu_edit),
            onClick = onEditClick,
            modifier = rowModifier,
        )
        TaskLongPressMenuRow(
            iconRes = R.drawable.ic_bell,
            label = stringResource(R.string.task_list_long_press_menu_reminder),
            onClick = onReminderClick,
            modifier = rowModifier,
        )
        TaskLongPressMenuRow(
            iconRes = R.drawable.ic_delete,
            label = stringResource(R.string.task_list_long_press_menu_delete),
            onClick = onDeleteClick,
            modifier = rowModifier,
        )
    }
}

/**
 * # 任务长按菜单面板预览
 */
@Preview(widthDp = 320, heightDp = 420, showBackground = true, backgroundColor = 0xFFEEF6F4)
@Composable
private fun TaskLongPressMenuContentPreview() {
    NookclientTheme {
        // Callbacks are no-op lambdas because the preview only renders the panel.
        TaskLongPressMenuContent(
            onStartTimeClick = {},
            onEditClick = {},
            onReminderClick = {},
            onDeleteClick = {},
        )
    }
}

/**
 * Draws one menu entry as a rounded row with a 16dp icon and a one-line label, showing an animated
 * highlight and a bounded ripple while pressed and calling onClick on tap; its width and height
 * come from the caller's modifier.
 */
@Composable
private fun TaskLongPressMenuRow(
    iconRes: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 按下期间整行胶囊高亮 + 水波。
    val rowInteractionSource = remember { MutableInteractionSource() }
    // Pressed state comes from the same interaction source given to clickable below, so the
    // highlight follows the same press gesture as the ripple.
    val isRowPressed by rowInteractionSource.collectIsPressedAsState()
    // Holds the current animated colour, moving between the pressed colour and transparent over
    // 120ms in both directions.
    val rowBgProgress by animateColorAsState(
        targetValue = if (isRowPressed) {
            ColorPalette.taskLongPressMenuRowPressed
        } else {
            Color.Transparent
        },
        animationSpec = tween(durationMillis = 120),
        label = "taskLongPressRowBg",
    )

    // Clip comes before background and clickable so both the highlight and the ripple stay inside
    // the rounded shape; padding comes last so it insets only the content, not the touch area.
    Row(
        modifier = modifier
            // 44dp 圆角使行呈胶囊形。
            .clip(RoundedCornerShape(44.dp))
            // 按压高亮背景（动画过渡）。
            .background(rowBgProgress)
            .clickable(
                interactionSource = rowInteractionSource,
                // 有界水波，颜色取菜单专用 ripple 色。
                indication = ripple(
                    bounded = true,
                    color = ColorPalette.taskLongPressMenuRipple,
                ),
                onClick = onClick,
            )
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null content description the icon is not announced by accessibility services; the
        // label text carries the meaning.
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ColorPalette.textOnDark,
        )
        // The label never wraps; because the panel takes its intrinsic width, the panel grows to
        // fit the label, and text is cut off rather than ellipsized only when the available width
        // is too small.
        Text(
            text = label,
            color = ColorPalette.textOnDark,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            lineHeight = 12.sp,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * 以触点为角，依次尝试右下、左下、右上、左上四个候选位置；
 * 均放不下时，把左上候选位置钳到屏幕边距范围内。
 */
private fun computeTaskLongPressMenuOffsetPx(
    touchInWindow: Offset,
    menuWidthPx: Int,
    menuHeightPx: Int,
    screenWidthPx: Int,
    screenHeightPx: Int,
    marginPx: Int,
): IntOffset {
    val tx = touchInWindow.x
    val ty = touchInWindow.y

    // The candidates put the menu's top-left, top-right, bottom-left and bottom-right corner at
    // the touch point, in that order of preference.
    val candidates = listOf(
        tx to ty,
        (tx - menuWidthPx) to ty,
        tx to (ty - menuHeightPx),
        (tx - menuWidthPx) to (ty - menuHeightPx),
    )

    // A position fits only when the whole menu lies inside the margin on all four sides; landing
    // exactly on the margin still counts.
    fun fits(x: Float, y: Float): Boolean {
        if (x < marginPx || y < marginPx) return false
        if (x + menuWidthPx > screenWidthPx - marginPx) return false
        if (y + menuHeightPx > screenHeightPx - marginPx) return false
        return true
    }

    // First fit wins. Example: screen 1080×2340, margin 36, menu 336×444, touch (900, 2100): the
    // first three candidates cross the right or bottom limit, and (564, 1656) fits because 900 ≤
    // 1044 and 2100 ≤ 2304.
    for ((x, y) in candidates) {
        if (fits(x, y)) {
            return IntOffset(x.roundToInt(), y.roundToInt())
        }
    }

    // When nothing fits, the up-left candidate is the starting point before clamping.
    val (fallbackX, fallbackY) = candidates.last()
    // coerceAtLeast keeps the upper bound at or above the margin so coerceIn never gets an empty
    // range, which would throw; e.g. a 300px-wide screen with a 336px menu gives 300 - 336 - 36 =
    // -72, raised to 36, so the menu pins to the left margin and overflows on the right.
    val maxX = (screenWidthPx - menuWidthPx - marginPx).toFloat().coerceAtLeast(marginPx.toFloat())
    val maxY = (screenHeightPx - menuHeightPx - marginPx).toFloat().coerceAtLeast(marginPx.toFloat())
    val clampedX = fallbackX.coerceIn(marginPx.toFloat(), maxX)
    val clampedY = fallbackY.coerceIn(marginPx.toFloat(), maxY)
    return IntOffset(clampedX.roundToInt(), clampedY.roundToInt())
}

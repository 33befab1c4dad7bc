/*
 * Draws a fixed 64×32 dp pill chip showing a label followed by a small star icon. Without a
 * long-press callback it uses a plain click with no ripple; with one, a tap gesture detector
 * handles both taps and long presses. The chip's layout coordinates are stored in remembered state
 * on every placement and read back when a long press fires. The callback then receives the press
 * point and the chip bounds, both in window coordinates.
 */
package com.lorvoro.nook_client.page.home.task.items

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

@Composable
fun TaskActionButton(
    onClick: () -> Unit,
    onLongPress: ((startWindowPos: Offset, buttonBounds: Rect) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Stays null until the first layout pass, so a long press that arrives before placement is
    // silently dropped.
    val layoutCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val shape = RoundedCornerShape(34.dp)
    val clickMod = if (onLongPress != null) {
        // Keyed on the callback instance, so passing a new lambda restarts gesture detection.
        Modifier.pointerInput(onLongPress) {
            detectTapGestures(
                // Reports the press position and the button bounds in window coordinates
                onLongPress = { offset ->
                    val coords = layoutCoords.value
                    if (coords != null) {
                        // The offset is local to the chip; with no transforms, a press at (10, 5)
                        // on a chip placed at window (100, 200) becomes (110, 205).
                        val startWin = coords.localToWindow(offset)
                        val bounds = coords.boundsInWindow()
                        // boundsInWindow is clipped to the window, so a chip scrolled fully
                        // off-screen has zero size and gets no callback.
                        if (bounds.width > 0 && bounds.height > 0) {
                            onLongPress(startWin, bounds)
                        }
                    }
                },
                onTap = { onClick() }
            )
        }
    } else {
        // A null indication means the tap shows no ripple.
        Modifier.clickable(
            indication = null,
            interactionSource = remember { MutableInteractionSource() },
            onClick = onClick
        )
    }
    // The coordinates are captured after the caller's modifier but before the size and the click
    // modifier. Because of this order, the caller's padding lies outside the reported bounds, and
    // press offsets share the same origin as those bounds.
    Box(
        modifier = modifier
            .onGloballyPositioned { layoutCoords.value = it }
            .width(64.dp)
            .height(32.dp)
            .border(0.5.dp, ColorPalette.theme, shape)
            .background(
                ColorPalette.chipBackgroundFFF0DB,
                shape,
            ).then(clickMod),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .align(Alignment.Center),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.task_plan_list_ai_help),
                color = ColorPalette.theme,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = pingFangScFontFamily,
                lineHeight = 16.sp
            )
            // An unspecified tint keeps the drawable's own colours. Top alignment raises the 6 dp
            // star to the top of the text line.
            Icon(
                painter = painterResource(R.drawable.ic_ai_help_star),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(6.dp).align(Alignment.Top)
            )
        }
    }
}

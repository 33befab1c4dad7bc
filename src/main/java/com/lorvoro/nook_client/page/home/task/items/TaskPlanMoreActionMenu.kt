/*
 * Shows a popup with one delete action at the top end of its parent. TaskPlanMoreActionMenu draws
 * nothing unless expanded. It converts the Dp offset to pixels and hosts the chrome in a Popup. A
 * tap anywhere on the chrome first dismisses the menu, then runs the delete callback.
 */
package com.lorvoro.nook_client.page.home.task.items

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

@Composable
fun TaskPlanMoreActionMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    onDeleteClick: () -> Unit,
    verticalOffset: Dp,
) {
    // Returning early keeps the Popup out of composition, so collapsing removes the popup window.
    if (!expanded) return

    val density = LocalDensity.current
    Popup(
        alignment = Alignment.TopEnd,
        offset = IntOffset(x = 0, y = with(density) { verticalOffset.roundToPx() }),
        onDismissRequest = onDismissRequest,
    ) {
        TaskPlanMoreActionDeleteChrome(
            onClick = {
                onDismissRequest()
                onDeleteClick()
            },
        )
    }
}

@Composable
private fun TaskPlanMoreActionDeleteChrome(
    onClick: () -> Unit,
) {
    // The interaction source is kept across recompositions; with indication null, taps show no
    // ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .border(0.5.dp, DeleteMenuStroke, DeleteOuterShape)
            .clip(DeleteOuterShape)
            .background(DeleteMenuFill, DeleteOuterShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier
                .height(36.dp)
                .clip(DeleteInnerShape)
                .padding(horizontal = 16.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_delete),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
            Text(
                text = stringResource(R.string.task_plan_list_delete),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = pingFangScFontFamily,
                lineHeight = 18.sp,
            )
        }
    }
}

private val DeleteMenuFill = Color(0xFF848385)
private val DeleteMenuStroke = Color.White.copy(alpha = 0.2f)
/**
 * RoundedCornerShape caps the radius at half the smaller side; the menu is 48.dp tall (36 + 6 +
 * 6), so 62.dp gives fully rounded ends.
 */
private val DeleteOuterShape = RoundedCornerShape(62.dp)
private val DeleteInnerShape = RoundedCornerShape(26.dp)

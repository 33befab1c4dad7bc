/*
 * Holds fixed composable lambdas for the Noki screen: a back arrow and an overflow icon, two menu
 * labels and an intro hint. Each lambda is built once as a property of this object, so callers
 * pass the same instance every time instead of creating a new lambda on each composition. Text and
 * icon labels come from string resources when composed, and all colours come from ColorPalette.
 */
package com.lorvoro.nook_client.noki

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

internal object ComposableSingletonsNokiScreen {
    /**
     * Both icons are fixed at 24 dp, and their content descriptions give screen readers a label.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_arrow_back),
            contentDescription = stringResource(R.string.common_back),
            modifier = Modifier.size(24.dp),
            tint = ColorPalette.textPrimary
        )
    }

    val moreIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_more_vert),
            contentDescription = stringResource(R.string.task_plan_list_more),
            modifier = Modifier.size(24.dp),
            tint = ColorPalette.textPrimary
        )
    }

    /**
     * fillMaxWidth together with TextAlign.Center centres the label across whatever width the menu
     * row gives it.
     */
    val clearContextText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.nook_menu_clear_context),
            modifier = Modifier.fillMaxWidth(),
            color = ColorPalette.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Styled the same as clearContextText, so the two menu rows stay visually alike only while
     * both are changed together.
     */
    val reportText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.nook_menu_report),
            modifier = Modifier.fillMaxWidth(),
            color = ColorPalette.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }

    /**
     * The Box fills all the space it is given, and CenterStart keeps the hint vertically centred
     * against the start edge.
     */
    val introText: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.CenterStart
        ) {
            // A lineHeight equal to the 16 sp font size gives wrapped lines no extra spacing, and
            // the 60% alpha white makes the hint dimmer than primary text.
            Text(
                text = stringResource(R.string.noki_intro_text),
                color = ColorPalette.white_alpha60,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 16.sp
            )
        }
    }
}

package com.lorvoro.nook_client.noki

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

// Row with a planning border, then either the title or the planning
// indicator text, followed by a progress indicator while planning.
@Composable
fun TaskPlanningOrTitleRow(
    isPlanningInProgress: Boolean,
    title: String,
    modifier: Modifier = Modifier,
) {
    // The top padding comes after the caller's modifier, so it adds to any padding passed in.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bar has no content, so the min height alone sets it to 20dp. It does not stretch
        // when the text wraps to more lines.
        Box(
            modifier = Modifier
                .width(3.dp)
                .heightIn(min = 20.dp)
                .background(ColorPalette.nokiTaskPlanningBorder),
        )
        Spacer(modifier = Modifier.width(10.dp))
        // While planning, the title is not shown at all and the text switches to the dimmer
        // planning colour. Any title passed in is ignored until isPlanningInProgress turns false.
        Text(
            text = if (isPlanningInProgress) stringResource(R.string.noki_online_planning_indicator) else title,
            color = if (isPlanningInProgress) ColorPalette.white_alpha60 else ColorPalette.textPrimary,
            fontSize = 14.sp,
        )
        // The gap and spinner exist only while planning, so the title row ends with no trailing
        // space.
        if (isPlanningInProgress) {
            Spacer(modifier = Modifier.width(8.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = ColorPalette.textPrimary,
                strokeWidth = 2.dp,
            )
        }
    }
}

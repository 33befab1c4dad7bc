package com.lorvoro.nook_client.noki

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

// Expandable card showing the task analysis; the header row toggles the analysis text.
@Composable
private fun TaskAnalysisCard(
    analysisText: String,
    durationSec: Int,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Image(
            painter = painterResource(R.drawable.noki_loading),
            contentDescription = stringResource(R.string.noki_assistant_content_description),
            modifier = Modifier.size(28.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(modifier = Modifier.width(10.dp))
        // The weight gives this column whatever width is left after the 28dp icon and the 10dp
        // spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only this header row is clickable, so taps on the analysis text don't collapse it.
            // The click only calls onToggleExpand; the arrow and body change only when the caller
            // passes a new expanded value.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggleExpand),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // durationSec is passed as the template's format argument, so the string resource
                // needs a matching integer placeholder.
                Text(
                    text = stringResource(R.string.noki_task_analysis_title_template, durationSec),
                    color = ColorPalette.white_alpha80,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = "√",
                    color = ColorPalette.nokiTaskAnalysisCheck,
                    fontSize = 14.sp,
                )
                // This spacer takes the leftover width, pushing the arrow to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = if (expanded) "▼" else "▶",
                    color = ColorPalette.white_alpha60,
                    fontSize = 10.sp,
                )
            }
            // When collapsed, the analysis row is left out of composition entirely rather than
            // hidden.
            if (expanded) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .heightIn(min = 24.dp)
                            .background(ColorPalette.nokiTaskAnalysisBorder),
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // The weight keeps long text wrapping beside the bar instead of overflowing
                    // the row.
                    Text(
                        text = analysisText.ifBlank {
                            stringResource(R.string.noki_default_analysis_placeholder)
                        },
                        modifier = Modifier.weight(1f),
                        color = ColorPalette.white_alpha80,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    }
}

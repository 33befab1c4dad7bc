/*
 * Lays out the second report step as a stateless screen: a fixed toolbar, a scrolling middle with
 * the chosen reason, a description field and a screenshot row, and a submit button pinned below
 * it. Every edit or tap goes up through the callbacks, and the caller feeds the new description,
 * screenshot list and isSubmitting back in, so the screen only changes once the caller updates its
 * state. isSubmitting is the single switch that locks the text field, the photo tiles and the
 * button together.
 */
package com.lorvoro.nook_client.report

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.report.data.ReportReasonItem
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette

/** At most this many screenshots can be attached; the add tile hides once the list is full. */
private const val MAX_REPORT_SCREENSHOTS = 4

/**
 * Report step 2: shows the chosen reason, an optional description and optional screenshots, then
 * submits. The caller owns all state; this screen only reports edits and clicks.
 */
@Composable
fun ReportDetailScreen(
    onBack: () -> Unit,
    onSubmit: () -> Unit,
    selectedReason: ReportReasonItem,
    description: String,
    onDescriptionChange: (String) -> Unit,
    screenshotUris: SnapshotStateList<Uri>,
    onPickScreenshot: () -> Unit,
    onRemoveScreenshot: (Int) -> Unit,
    isSubmitting: Boolean,
) {
    // Remembered so the scroll offset survives the recompositions caused by typing or adding
    // screenshots.
    val scrollState = rememberScrollState()

    // Three children in a fixed order: toolbar, weighted middle, then button. The weight on the
    // middle is what keeps the button at the bottom of the window instead of right after the
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.background)
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        // Toolbar: back button on the left, centred title.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
        ) {
            // Aligned to the start of the 44dp bar with its own padding, independent of the title.
            NookCircleBackButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 18.dp),
            )
            // Centred in the whole bar rather than in the space beside the button, so the button's
            // width does not shift it.
            Text(
                text = stringResource(R.string.chat_long_press_report),
                modifier = Modifier.align(Alignment.Center),
                color = ColorPalette.systemNoticeTitle,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // weight(1f) comes before verticalScroll, so this column gets exactly the height left
        // after the toolbar and button and scrolls inside it; on a short window the button stays
        // visible.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.report_detail_intro),
                color = ColorPalette.systemNoticeContent,
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(16.dp))

            // The selected reason, title and description, as chosen in step 1.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(16.dp),
            ) {
                // Both texts come from string resource ids carried by the reason item, so they
                // follow the app language.
                Text(
                    text = stringResource(selectedReason.titleRes),
                    color = ColorPalette.systemNoticeTitle,
                    fontSize = 17.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(selectedReason.descriptionRes),
                    color = ColorPalette.textAuxiliary,
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(20.dp))

            // Description (optional).
            Text(
                text = stringResource(R.string.report_description_section),
                color = ColorPalette.neutralA6A6A6,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .padding(16.dp),
            ) {
                // value is always the caller's description, so a keystroke only appears once the
                // caller stores it through onDescriptionChange; while submitting, the field
                // accepts no edits.
                BasicTextField(
                    value = description,
                    onValueChange = onDescriptionChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp),
                    enabled = !isSubmitting,
                    textStyle = TextStyle(
                        color = ColorPalette.systemNoticeTitle,
                        fontSize = 15.sp,
                    ),
                    decorationBox = { innerTextField ->
                        Box {
                            // The placeholder disappears on the first character and comes back
                            // when the text is cleared to empty; whitespace alone counts as text
                            // and hides it.
                            if (description.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.report_description_placeholder),
                                    color = ColorPalette.neutralA6A6A6,
                                    fontSize = 15.sp,
                                )
                            }
                            // Called after the placeholder so the caret and typed text are drawn
                            // on top; without this call the field shows no text at all.
                            innerTextField()
                        }
                    },
                )
            }
            Spacer(Modifier.height(20.dp))

            // Screenshots (optional): thumbnails with a delete badge, then the add tile.
            Text(
                text = stringResource(R.string.report_evidence_section),
                color = ColorPalette.neutralA6A6A6,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth()) {
                // The index passed to onRemoveScreenshot is the position at the time of this
                // composition, so the caller removes by position; after a removal, the later
                // thumbnails shift left by one.
                screenshotUris.forEachIndexed { index, uri ->
                    Box(modifier = Modifier.size(76.dp)) {
                        AsyncImage(
                            model = uri,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        // tint Unspecified keeps the drawable's own colours instead of applying
                        // the content colour.
                        Icon(
                            painter = painterResource(R.drawable.ic_report_delete_photo),
                            contentDescription = stringResource(R.string.report_delete_photo_cd),
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(20.dp)
                                .clickable(enabled = !isSubmitting) { onRemoveScreenshot(index) },
                            tint = Color.Unspecified,
                        )
                    }
                    // Added after every thumbnail, including the last, so the add tile keeps an
                    // 8dp gap from them.
                    Spacer(Modifier.width(8.dp))
                }
                // With 3 screenshots the add tile sits in the fourth slot; once the caller adds a
                // fourth, the tile disappears and only thumbnails remain.
                if (screenshotUris.size < MAX_REPORT_SCREENSHOTS) {
                    Box(
                        modifier = Modifier
                            .size(76.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .clickable(enabled = !isSubmitting, onClick = onPickScreenshot),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_report_add_photo),
                            contentDescription = stringResource(R.string.report_add_photo_cd),
                            modifier = Modifier.size(24.dp),
                            tint = Color.Unspecified,
                        )
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
        }

        // Bottom submit button; it is disabled and shows "submitting" while a request runs.
        val enabled = !isSubmitting
        // Outside the scrolling column, so it stays fixed while the content scrolls.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 12.dp),
        ) {
            // While submitting, the same dark colour is drawn at half alpha, and the label below
            // is dimmed the same way.
            val buttonColor = if (enabled)
                ColorPalette.surfaceDark323234
            else ColorPalette.surfaceDark323234.copy(alpha = 0.5f)
            // The click handler is dropped rather than disabled, so a tap during submission does
            // nothing and shows no ripple, and onSubmit cannot fire again until the caller clears
            // isSubmitting.
            val submitModifier = if (enabled) Modifier.clickable(onClick = onSubmit) else Modifier
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(30.dp))
                    .background(buttonColor)
                    .then(submitModifier),
                contentAlignment = Alignment.Center,
            ) {
                // The label shows the submitting text for as long as isSubmitting is true.
                Text(
                    text = stringResource(
                        if (isSubmitting) R.string.report_submitting else R.string.report_submit
                    ),
                    color = if (enabled) Color.White else Color.White.copy(alpha = 0.5f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

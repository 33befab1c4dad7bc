/*
 * Draws an app-update prompt as a custom white card inside a transparent AlertDialog, driven by
 * the caller's visibility flag, force flag and InAppUpdatePhase. The phase picks the title, body
 * text, button label and colour, and whether the main button responds. The caller does the real
 * work through onUpdate, onDismiss and onCancelClick. Back-press or outside-tap dismissal and the
 * cancel link exist only for a non-forced prompt in the Ready phase; otherwise the dialog stays up
 * until the caller hides it.
 */
package com.lorvoro.nook_client.system.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.system.update.InAppUpdatePhase
import com.lorvoro.nook_client.ui.components.DialogMetrics
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

@Composable
fun VersionUpdateDialog(
    visible: Boolean,
    updateContent: String,
    isForceUpdate: Boolean,
    phase: InAppUpdatePhase = InAppUpdatePhase.Ready,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
    onCancelClick: () -> Unit = onDismiss
) {
    // Returning early composes nothing, so remembered state such as scroll position and
    // interaction sources is dropped and starts fresh the next time the dialog is shown.
    if (!visible) return

    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val dialogWidth = DialogMetrics.standardWidth
    val dialogRadius = 20.dp
    // densityDpi / 160 is the configuration's pixel scale, which is divided by the Compose
    // density. For example, 800 screen dp at 480 dpi and density 3.0 gives 800 * 3 / 3 * 0.3 = 240
    // dp.
    val displayMetrics = configuration.densityDpi
    // The scrollable content area is limited to 30% of the screen height
    val maxHeight = (configuration.screenHeightDp * (displayMetrics / 160f) / density.density * 0.3f).dp

    val isFailed = phase is InAppUpdatePhase.Failed
    val titleText = if (isFailed) {
        stringResource(id = R.string.version_update_failed_title)
    } else {
        stringResource(id = R.string.version_update_title)
    }
    // A failed phase replaces the release notes with its own message, and the title switches to
    // the failure string above.
    val contentText = when (phase) {
        is InAppUpdatePhase.Failed -> phase.message
        else -> updateContent
    }
    // This when has no else branch, so it compiles only while it covers every phase. The
    // Downloading label is formatted with phase.progress.
    val buttonText = when (phase) {
        // Ready and Installing are matched by equality and the other phases by type.
        InAppUpdatePhase.Ready -> stringResource(id = R.string.version_update_button)
        is InAppUpdatePhase.Downloading -> stringResource(id = R.string.version_update_downloading_button, phase.progress)
        is InAppUpdatePhase.InstallReady -> stringResource(id = R.string.version_update_install_button)
        InAppUpdatePhase.Installing -> stringResource(id = R.string.version_update_installing_button)
        is InAppUpdatePhase.Failed -> stringResource(id = R.string.version_update_failed_button)
    }
    val buttonColor = if (isFailed) {
        // A fixed red marks failure. Every other phase uses the palette colour that the title also
        // uses.
        Color(0xFFFA3131)
    } else {
        ColorPalette.systemNoticeTitle
    }
    // Ready, InstallReady and Failed leave the button clickable, so onUpdate runs in each of them,
    // including Failed. Clicks are ignored during Downloading and Installing.
    val buttonEnabled = phase !is InAppUpdatePhase.Downloading && phase !is InAppUpdatePhase.Installing
    // For example, a non-forced prompt in the Downloading phase gives false here, so the user can
    // neither dismiss the dialog nor see the cancel link until the phase changes.
    val closeOnDismiss = !isForceUpdate && phase is InAppUpdatePhase.Ready
    // Only a dismissable prompt forwards back-press and outside-tap requests to onDismiss.
    val handleDismiss: () -> Unit = if (!isForceUpdate && closeOnDismiss) {
        onDismiss
    } else {
        // Every other case gets a remembered no-op, so dismiss requests are swallowed and the
        // dialog stays on screen.
        remember { {} }
    }

    // The AlertDialog only hosts the custom card drawn in its text slot
    AlertDialog(
        onDismissRequest = handleDismiss,
        confirmButton = {},
        dismissButton = {},
        title = null,
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The dialog's container is transparent with square corners, so only this rounded,
                // shadowed card is visible, at the shared standard width.
                Surface(
                    modifier = Modifier
                        .width(dialogWidth)
                        .heightIn(min = 0.dp),
                    shape = RoundedCornerShape(dialogRadius),
                    color = Color.White,
                    shadowElevation = 8.dp
                ) {
                    // The bottom inset is smaller than the top inset because the button or cancel
                    // link already ends the card.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                PaddingValues(
                                    start = 20.dp,
                                    top = 24.dp,
                                    end = 20.dp,
                                    bottom = 16.dp
                                )
                            ),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The title keeps the palette colour even in the failed phase; only the
                        // button turns red.
                        Text(
                            text = titleText,
                            style = androidx.compose.ui.text.TextStyle(
                                color = ColorPalette.systemNoticeTitle,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = pingFangScFontFamily,
                                textAlign = TextAlign.Center
                            )
                        )

                        Spacer(modifier = Modifier.height(8.dp))

                        // Capping the height and adding vertical scroll lets long release notes
                        // scroll inside the card instead of pushing the button off screen.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = maxHeight)
                                .verticalScroll(rememberScrollState()),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The text fills the width and centres itself, so the Start alignment
                            // of its parent has no visible effect.
                            Text(
                                text = contentText,
                                modifier = Modifier.fillMaxWidth(),
                                style = androidx.compose.ui.text.TextStyle(
                                    color = ColorPalette.systemNoticeTitle.copy(alpha = 0.75f),
                                    fontSize = 15.sp,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 22.sp
                                )
                            )
                        }

                        Spacer(modifier = Modifier.height(24.dp))

                        // The remembered interaction source, together with a null indication,
                        // removes the pressed ripple, so the only feedback is the caller's
                        // response to onUpdate.
                        val updateInteractionSource = remember { MutableInteractionSource() }
                        // The whole 250 by 52 dp pill is the click target, with corners of half
                        // its height so the ends are fully round.
                        Surface(
                            modifier = Modifier
                                .width(250.dp)
                                .height(52.dp)
                                .clickable(
                                    interactionSource = updateInteractionSource,
                                    indication = null,
                                    enabled = buttonEnabled
                                ) { onUpdate() },
                            shape = RoundedCornerShape(26.dp),
                            color = buttonColor
                        ) {
                            // The Column matches the pill's 52 dp height so that Center
                            // arrangement centres the label vertically.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(52.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = buttonText,
                                    style = androidx.compose.ui.text.TextStyle(
                                        color = Color.White,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = pingFangScFontFamily,
                                        textAlign = TextAlign.Center
                                    ),
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }

                        // The cancel link appears under the same condition that enables dismissal.
                        if (closeOnDismiss) {
                            Spacer(modifier = Modifier.height(12.dp))

                            val cancelText = stringResource(id = R.string.version_update_cancel)
                            val cancelInteractionSource = remember { MutableInteractionSource() }
                            // Tapping calls onCancelClick, which defaults to onDismiss when the
                            // caller passes nothing else.
                            Text(
                                text = cancelText,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(
                                        interactionSource = cancelInteractionSource,
                                        indication = null
                                    ) { onCancelClick() },
                                style = androidx.compose.ui.text.TextStyle(
                                    color = ColorPalette.systemNoticeTitle.copy(alpha = 0.6f),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontFamily = pingFangScFontFamily,
                                    textAlign = TextAlign.Center
                                )
                            )
                        }
                    }
                }
            }
        },
        shape = RoundedCornerShape(0.dp),
        containerColor = Color.Transparent
    )
}

/*
 * Shows the player's current image full screen on black, with a header and two actions below it.
 * The caller supplies the image URL and a loading flag. The screen keeps no state of its own apart
 * from the image picker launcher. A picked image goes out through onImagePicked, the save action
 * through onSaveToGallery, and both the system back gesture and the header button call onBack.
 */
package com.lorvoro.nook_client.page.profile

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.NookLineBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * First step of the player avatar flow: shows the current avatar and offers to pick a new source
 * image (handed on as a Uri, which leads to cropping and generation) or to save the current image.
 */
@Composable
fun PlayerAvatarPrepareScreen(
    currentImageUrl: String?,
    isLoadingProfile: Boolean,
    onBack: () -> Unit,
    onImagePicked: (Uri) -> Unit,
    onSaveToGallery: () -> Unit,
) {
    // System back is routed to the same onBack as the header button, so both ways out behave
    // alike.
    BackHandler { onBack() }

    // A cancelled pick returns null and is ignored.
    val pickImageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) onImagePicked(uri)
    }

    // The black background fills the whole window, including behind the system bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Inset padding sits on the inner column, so the header and buttons stay clear of the
        // status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // The back button and the title overlay each other in one Box, so the title is centred
            // on the full width rather than in the space left beside the button.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp),
            ) {
                // The icon is tinted white to stand out against the black background.
                NookLineBackButton(
                    onClick = onBack,
                    modifier = Modifier.align(Alignment.CenterStart),
                    iconTint = Color.White,
                )
                Text(
                    text = stringResource(R.string.player_avatar_title),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }

            // weight(1f) gives the image area the height left after the header and buttons.
            // matchHeightConstraintsFirst = false tries a width-based square first, so a 375 dp
            // wide screen gets a 375 x 375 dp area when that much height is free, and the height
            // is used instead when it is not.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .aspectRatio(1f, matchHeightConstraintsFirst = false),
                contentAlignment = Alignment.Center,
            ) {
                // Branch order matters: while the profile loads, the spinner shows even if a URL
                // is already known.
                when {
                    isLoadingProfile -> {
                        CircularProgressIndicator(color = Color.White)
                    }

                    // A blank URL counts as missing here, the same rule canSave uses, so the shown
                    // image and the save action agree.
                    !currentImageUrl.isNullOrBlank() -> {
                        AsyncImage(
                            model = currentImageUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }

                    else -> {
                        // The fallback drawable is cropped like a loaded image, so the layout is
                        // the same in both cases.
                        Image(
                            painter = painterResource(R.drawable.img_default_avatar_2),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // Save is only offered when there is a current image to save.
            val canSave = !isLoadingProfile && !currentImageUrl.isNullOrBlank()
            // The two buttons share the width equally. On a 375 dp screen that is 375 - 32 padding
            // - 12 gap = 331 dp, or 165.5 dp each.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // When saving is not possible, the outline and label drop to 40% alpha and
                // clickable(enabled = false) ignores taps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .border(1.dp, Color.White.copy(alpha = if (canSave) 1f else 0.4f), RoundedCornerShape(24.dp))
                        .clickable(enabled = canSave, onClick = onSaveToGallery),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label alpha uses the same canSave test as the border, so both dim
                    // together.
                    Text(
                        text = stringResource(R.string.player_avatar_action_save_image),
                        color = Color.White.copy(alpha = if (canSave) 1f else 0.4f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(ColorPalette.theme)
                        .clickable(enabled = !isLoadingProfile) { pickImageLauncher.launch("image/*") },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label stays fully white because this button is never dimmed.
                    Text(
                        text = stringResource(R.string.player_avatar_action_generate_ai),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/*
 * Renders the waiting state for player avatar generation as one composable. It shows a black
 * full-screen page with a header, then a roughly square area with the source picture blurred under
 * a dark scrim, a spinner and explanatory text. While the composable is in composition, it calls
 * the caller's polling callback at once and then every five seconds. It never decides on its own
 * that generation has finished; leaving the screen is up to the caller, and removing the
 * composable also stops the polling loop. System back and the header back button both route to the
 * same onBack callback.
 */
package com.lorvoro.nook_client.page.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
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

import kotlinx.coroutines.delay

/**
 * Shown while a player avatar is being generated: blurred source image,
 * loading spinner, copy and disclaimer.
 */
@Composable
fun PlayerAvatarGeneratingScreen(
    imageUrl: String?,
    imageBytes: ByteArray?,
    onBack: () -> Unit,
    onStartPolling: () -> Unit,
) {
    // Intercepts the system back gesture while this screen is composed, so it acts the same as
    // tapping the header back button instead of falling through to default back handling.
    BackHandler { onBack() }

    // Polls every 5 seconds while the screen is shown
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once when the screen enters composition, and its
        // coroutine is cancelled when the screen leaves. That cancellation is the only way this
        // loop ends, and delay is where it lands. The first call is immediate, then roughly every
        // 5000 ms (t = 0 s, 5 s, 10 s, and so on). Because onStartPolling is a plain
        // non-suspending callback, the loop does not wait for any result it triggers.
        while (true) {
            onStartPolling()
            delay(5000L)
        }
    }

    // The black background sits on the outer Box, outside the status bar padding applied to the
    // Column, so it also covers the area behind the status bar.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(top = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The button and title share one Box with separate alignments, so the title stays
            // centered across the full width however wide the button is.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 16.dp),
            ) {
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

                // weight(1f) hands this area the height left after the header, the bottom spacer
                // and the column paddings. aspectRatio(1f), with width matched first, asks for a
                // square within those bounds.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .aspectRatio(1f, matchHeightConstraintsFirst = false),
                    contentAlignment = Alignment.Center,
                ) {
                    // Children of this Box are drawn in order: the image first, then the scrim
                    // that darkens it, then the spinner and text on top.
                    Box(Modifier.fillMaxSize()) {
                        // Picks one source by precedence: a non-blank URL wins, then non-empty
                        // bytes, then the bundled default picture. For example, imageUrl = "  "
                        // with a 10-byte array skips the URL branch and shows the bytes, while a
                        // null URL with an empty array falls through to the default.
                        when {
                            !imageUrl.isNullOrBlank() -> {
                                AsyncImage(
                                    model = imageUrl,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize().blur(7.dp),
                                    contentScale = ContentScale.Crop,
                                )
                            }

                            // An empty array counts as no image, so it never reaches Coil as a
                            // model.
                            imageBytes != null && imageBytes.isNotEmpty() -> {
                                AsyncImage(
                                    model = imageBytes,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize().blur(7.dp),
                                    contentScale = ContentScale.Crop,
                                )
                            }

                            else -> {
                                // The fallback uses the same blur and crop as the other two
                                // branches, so the area looks alike whichever source is used.
                                Image(
                                    painter = painterResource(R.drawable.img_default_avatar_2),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize().blur(7.dp),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }

                        // Scrim over the blurred image
                        Box(
                            modifier =
                                Modifier
                                    .matchParentSize()
                                    .background(ColorPalette.avatarGeneratingScrimB8),
                        )

                        // Column covers the whole image area and centers its content
                        Column(
                            modifier = Modifier.matchParentSize().padding(horizontal = 32.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // No progress value is passed, so the indicator spins indefinitely;
                            // the screen shows no percentage or estimate.
                            CircularProgressIndicator(
                                modifier = Modifier.size(40.dp),
                                color = Color.White,
                            )
                            Spacer(Modifier.height(30.dp))
                            // This line and the next share the same style and have no spacer
                            // between them, so they read as one paragraph split across two string
                            // resources.
                            Text(
                                text = stringResource(R.string.player_avatar_generating_prefix),
                                color = ColorPalette.white,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                lineHeight = 17.sp,
                            )
                            Text(
                                text = stringResource(R.string.player_avatar_generating_will_replace),
                                color = ColorPalette.white,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                lineHeight = 17.sp,
                            )
                            Spacer(Modifier.height(21.dp))
                            // Smaller, dimmer text than the lines above marks this as secondary
                            // disclaimer copy.
                            Text(
                                text = stringResource(R.string.player_avatar_generating_disclaimer),
                                color = ColorPalette.textWarm666463,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                lineHeight = 14.sp,
                            )
                        }
                    }
                }
                // Reserves 32 dp under the image area; because the area above uses weight, this
                // spacer is subtracted from the height that area can claim.
                Spacer(Modifier.height(32.dp))
            }
        }
}

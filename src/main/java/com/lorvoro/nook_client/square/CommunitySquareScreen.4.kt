package com.lorvoro.nook_client.square

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

// A narrow realm card: icon (or star placeholder), name, and either the hot label or the heat text.
@Composable
private fun RealmCard(
    name: String,
    heatText: String,
    isLab: Boolean,
    isHot: Boolean,
    iconUrl: String?,
    onClick: () -> Unit,
) {
    // Both labels are resolved on every composition, even though only one is shown, depending on
    // isHot.
    val hotLabel = stringResource(R.string.square_label_hot)
    // heatText is substituted into the template as given, with no formatting here.
    val heatLabel = stringResource(R.string.square_realm_heat_template, heatText)
    // Width is fixed, while height comes from the parent, so sibling cards in a row share one
    // height.
    Card(
        modifier = Modifier
            .width(98.dp)
            .fillMaxHeight()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = ColorPalette.squareFloatingSurface),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (isLab) {
                        // The gradient runs from transparent at the top to the strong tint at the
                        // bottom, so lab cards are tinted towards their lower edge.
                        Modifier.background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    ColorPalette.squareLiveTintStrong,
                                ),
                            ),
                        )
                    } else {
                        // A bare Modifier adds nothing to the chain, so non-lab cards keep only
                        // the card's container colour.
                        Modifier
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null, empty or whitespace-only URL falls back to the star placeholder, which
                // is the same 40dp circle so the layout does not shift between the two cases.
                if (iconUrl != null && iconUrl.isNotBlank()) {
                    AsyncImage(
                        model = iconUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(ColorPalette.squareChipBackground),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "★",
                            color = ColorPalette.squareGold,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // With a 98dp card, long names are cut to one line with an ellipsis rather than
                // wrapping.
                Text(
                    text = name,
                    color = ColorPalette.squareCaptionOnDark,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The fixed 16dp slot keeps the name and icon at the same height across cards,
                // whether the hot label or the heat text fills it.
                Box(
                    modifier = Modifier.height(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (isHot) {
                        Text(
                            text = hotLabel,
                            color = ColorPalette.squareAccentCoral,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    } else {
                        Text(
                            text = heatLabel,
                            color = ColorPalette.squareTextMuted5C,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

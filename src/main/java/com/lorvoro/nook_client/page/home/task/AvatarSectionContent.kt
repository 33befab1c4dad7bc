/*
 * Composes the avatar section's three children inside a ConstraintLayout: an edit-avatar pill, a
 * background image running from the pill down to the bottom, and the avatar face stack. Each pass
 * first marks the content as recomposed and starts reference creation over, then declares the
 * children's constraints. A side effect then clones the resulting constraints. The first clone
 * fills both start and end, and later ones go through the channel.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.RawConstraintSet
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.channels.Channel

@Composable
private fun ConstraintLayoutScope.AvatarSectionContent(
    contentTracker: MutableState<Any?>,
    compositionSource: Ref<CompositionSource>,
    channel: Channel<RawConstraintSet>,
    start: MutableState<RawConstraintSet?>,
    end: MutableState<RawConstraintSet?>,
    contentBottomGap: Dp,
    editH: Dp,
    editHPad: Dp,
    editMinW: Dp,
    bgToEditTopGap: Dp,
    circleSize: Dp,
    avatarSize: Dp,
    targetAvatarModel: String,
    gradientAvatarBgHeight: Dp,
    editSp: TextUnit,
) {
    // Marks the content as recomposed so the layout picks up the new constraints.
    contentTracker.value = Unit
    // Only an Unknown source is switched to Content, so a source already set is kept.
    if (compositionSource.value == CompositionSource.Unknown) {
        compositionSource.value = CompositionSource.Content
    }
    // Clears the previous pass's references so createRefs starts over on each recomposition.
    reset()
    val (ivBg, layoutRefFilteredBlockers, layoutRefEditAvatar) = createRefs()

    // Padding comes before clip, border and background, so editHPad is space outside the drawn
    // pill, while editMinW bounds the drawn pill itself.
    Box(
        modifier = Modifier
            .constrainAs(layoutRefEditAvatar) {
                centerHorizontallyTo(parent)
                bottom.linkTo(parent.bottom, margin = contentBottomGap)
                // The corner radius below is editH / 2, so a 32dp height gives a 16dp radius and
                // fully rounded ends.
                height = Dimension.value(editH)
            }
            .zIndex(2f)
            .padding(horizontal = editHPad, vertical = 0.dp)
            .defaultMinSize(minWidth = editMinW)
            .clip(RoundedCornerShape(editH / 2))
            .border(1.dp, ColorPalette.divider, RoundedCornerShape(editH / 2))
            .background(ColorPalette.white_alpha74, RoundedCornerShape(editH / 2)),
        contentAlignment = Alignment.Center
    ) {
        // The text has no inner padding, so the pill is as wide as the larger of the text and
        // editMinW.
        Text(
            text = stringResource(R.string.task_edit_avatar),
            color = ColorPalette.textPrimary,
            fontSize = editSp,
            fontWeight = FontWeight.Normal,
        )
    }

    // Fit with BottomCenter scales the drawable to fit its constrained box and rests it on the
    // box's bottom.
    Image(
        painter = painterResource(R.drawable.bg_task_avtar),
        contentDescription = null,
        modifier = Modifier
            .constrainAs(ivBg) {
                centerHorizontallyTo(parent)
                // The image's height spans from bgToEditTopGap below the pill's top down to the
                // parent's bottom.
                top.linkTo(layoutRefEditAvatar.top, margin = bgToEditTopGap)
                bottom.linkTo(parent.bottom)
                // With circleSize 120dp and avatarSize 100dp, the width is 120dp.
                width = Dimension.value(maxOf(circleSize, avatarSize))
                height = Dimension.fillToConstraints
            }
            .fillMaxSize(),
        alignment = Alignment.BottomCenter,
        contentScale = ContentScale.Fit
    )

    AvatarFaceStack(
        targetAvatarModel,
        gradientAvatarBgHeight,
        Modifier
            .constrainAs(layoutRefFilteredBlockers) {
                centerHorizontallyTo(parent)
                // Shares the pill's bottom gap, so both sit on one baseline and the pill's higher
                // zIndex draws it over the face.
                bottom.linkTo(parent.bottom, margin = contentBottomGap)
                width = Dimension.value(avatarSize)
                height = Dimension.value(avatarSize)
            }
            .zIndex(1f)
    )

    // The first pass seeds both states; later passes publish the new set for animation.
    SideEffect {
        // SideEffect runs after each successful composition, so the clone holds the constraints
        // declared above.
        val currentConstraintSet = RawConstraintSet(containerObject.clone())
        if (start.value == null || end.value == null) {
            start.value = currentConstraintSet
            end.value = start.value
        } else channel.trySend(currentConstraintSet)
    }
}

/*
 * Lays out the left column (energy value with chevron, a plan-status row and a progress bar) and
 * the right avatar pane inside a ConstraintLayoutScope, bound to two references created on each
 * composition. The class only stores the sizes, texts, states and callbacks it is given; invoke()
 * writes the content tracker, records the composition source, resets the scope, builds both
 * children with their constraint helpers, then schedules a side effect. On the first pass that
 * side effect sets start and end to true; on later passes it sends a Unit on the channel. The
 * file-level suppression lets this code use members that Kotlin visibility would otherwise hide,
 * such as CompositionSource.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.zIndex
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

import com.lorvoro.nook_client.ui.theme.ColorPalette

import kotlinx.coroutines.channels.Channel

/**
 * AvatarSection 中 ConstraintLayout 的内容：左侧为能量值、计划状态与进度条，右侧为头像面板。
 */
internal class ConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Unit>,
    private val start: MutableState<Boolean>,
    private val end: MutableState<Boolean>,
    private val leading: Dp,
    private val spacing: Dp,
    private val leftBottomPadding: Dp,
    private val circleSize: Dp,
    private val avatarSize: Dp,
    private val bgToEditTopGap: Dp,
    private val contentBottomGap: Dp,
    private val gradientAvatarBgHeight: Dp,
    private val editH: Dp,
    private val editHPad: Dp,
    private val editMinWDp: Dp,
    private val editSp: TextUnit,
    private val targetAvatarModel: String,
    private val trailing: Dp,
    private val rightWidth: Dp,
    private val onAvatarClick: () -> Unit,
    private val energyRowOffsetUp: Float,
    private val onEnergyClick: () -> Unit,
    private val energyClickVerticalPadding: Dp,
    private val energyToPlanStatusGap: Dp,
    private val barSpacing: Dp,
    private val planStatusToProgressGap: Dp,
    private val progressH: Dp,
    private val progressR: Dp,
    private val planProgress: Float,
    private val layoutScale: Float,
    private val energyText: String,
    private val energyValue: Int,
    private val energyFontSp: TextUnit,
    private val energyChevronGap: Dp,
    private val energyChevronWidth: Dp,
    private val energyChevronHeight: Dp,
    private val energyBottomAlignPadding: Dp,
    private val energyChevronLeadingCompensation: Dp,
    private val barW: Dp,
    private val barH: Dp,
    private val planStatusText: String,
    private val hintSp: TextUnit,
) {

    // Must run inside the same ConstraintLayout whose scope was passed in, because it resets that
    // scope and creates references on it.
    @Composable
    operator fun invoke() {
        // Writes the shared tracker on every composition of this content, before any layout work,
        // so whatever observes contentTracker is tied to these passes.
        contentTracker.value = Unit
        // Only an unknown source is replaced with Content; a value already set is left as it is.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // The local copy shadows the property; reset() has to come before createRefs(), so each
        // recomposition gets energy and rightPane again instead of adding further references.
        val scope = scope
        scope.reset()
        // The first reference constrains the left column, the second the avatar pane.
        val (energy, rightPane) = scope.createRefs()

        // zIndex 2f draws the left column above the avatar pane where the two overlap.
        Column(
            modifier = with(scope) {
                Modifier
                    .constrainAs(energy) {
                        leadingConstraints(
                            leading = leading,
                            rightPane = rightPane,
                            spacing = spacing,
                            leftBottomPadding = leftBottomPadding,
                        )
                    }
            }
                .zIndex(2f),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The offset only moves drawing, not measured space: energyRowOffsetUp = 4f draws the
            // row 4dp higher while the spacer below still starts where the row was laid out.
            // Unbounded width lets long energy text grow past the column, and the padding after
            // clickable makes the tap area taller without a ripple.
            Row(
                modifier = Modifier
                    .offset(y = (-energyRowOffsetUp).dp)
                    .wrapContentWidth(unbounded = true)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onEnergyClick,
                    )
                    .padding(vertical = energyClickVerticalPadding),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                // Only values above zero count as positive, so 0 and negative energy get the same
                // styling.
                EnergyValueWithChevron(
                    energyText = energyText,
                    isPositive = energyValue > 0,
                    fontSize = energyFontSp,
                    gap = energyChevronGap,
                    iconWidth = energyChevronWidth,
                    iconHeight = energyChevronHeight,
                    bottomAlignPadding = energyBottomAlignPadding,
                    leadingCompensation = energyChevronLeadingCompensation,
                )
            }
            // Fixed vertical gap between the energy row and the plan-status row.
            Spacer(Modifier.height(energyToPlanStatusGap))
            // Full column width, so the status text's weight can take up whatever the bar leaves.
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(barSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A corner radius of half the height makes fully round ends; barH = 6dp gives 3dp
                // corners.
                Box(
                    modifier = Modifier
                        .width(barW)
                        .height(barH)
                        .clip(RoundedCornerShape(barH / 2))
                        .background(ColorPalette.theme),
                )
                // Weight 1f takes the width left after barW and barSpacing; with softWrap off and
                // Visible overflow, a long status draws past that width instead of wrapping or
                // ending in an ellipsis.
                Text(
                    text = planStatusText,
                    modifier = Modifier
                        .weight(1f)
                        .zIndex(1f),
                    color = ColorPalette.textPrimary,
                    fontSize = hintSp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Visible,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            // Fixed gap between the status row and the progress bar.
            Spacer(Modifier.height(planStatusToProgressGap))
            // planProgress and layoutScale are passed on unchanged; the column applies no clamping
            // of its own.
            TaskProgressBar(
                energyHeight = progressH,
                energyRadius = progressR,
                progress = planProgress,
                layoutScale = layoutScale,
            )
        }

        // 右：头像面板
        val taskAvatarModifier = with(scope) {
            // The avatar pane gets the trailing and rightWidth values; the left column's
            // constraints refer to this same rightPane.
            Modifier
                .constrainAs(rightPane) {
                    topRightConstraints(top = trailing, right = rightWidth)
                }
        }
            .fillMaxSize()
            .clip(RectangleShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = true,
                onClick = onAvatarClick,
            )
        // The whole pane is one tap target, with no ripple, through the modifier built above;
        // clipping to a rectangle keeps its drawing inside its bounds. The String model goes into
        // avatarResId.
        TaskAvatarRightPane(
            avatarBaseSize = circleSize,
            imageSize = avatarSize,
            bgToEditTopGap = bgToEditTopGap,
            contentBottomGap = contentBottomGap,
            gradientAvatarBgHeight = gradientAvatarBgHeight,
            editH = editH,
            editHPad = editHPad,
            editMinWDp = editMinWDp,
            editSp = editSp,
            avatarResId = targetAvatarModel,
            modifier = taskAvatarModifier,
        )
        // SideEffect runs after each composition that is applied, so the start/end flags and
        // channel signals match applied frames only.
        SideEffect {
            // The current scope and shared states are passed, so the first and later passes are
            // told apart by state that outlives this composition.
            constraintSideEffect(scope, start, end, channel)
        }
    }
}

/** Left column: from the parent start to the avatar pane, pinned to the bottom. */
private fun ConstrainScope.leadingConstraints(
    leading: Dp,
    rightPane: ConstrainedLayoutReference,
    spacing: Dp,
    leftBottomPadding: Dp,
) = AvatarLeftConstraint(leading, rightPane, spacing, leftBottomPadding).invoke(this)

/** Avatar pane: fixed width at the parent end, full parent height. */
private fun ConstrainScope.topRightConstraints(top: Dp, right: Dp) = AvatarRightConstraint(top, right).invoke(this)

/**
 * Same snapshot rule as [ConstraintSetCapture]: the first run marks both ends as captured, later
 * runs signal a new constraint set on the channel.
 */
private fun constraintSideEffect(
    scope: ConstraintLayoutScope,
    start: MutableState<Boolean>,
    end: MutableState<Boolean>,
    channel: Channel<Unit>,
) {
    // If either flag is still false, this pass only sets both flags. Once both are true, each
    // later pass sends a signal.
    if (!start.value || !end.value) {
        start.value = true
        // end takes start's value, which was set to true on the line above.
        end.value = start.value
    } else {
        // trySend never suspends; if the channel cannot take the value, the result is ignored and
        // this signal is dropped.
        channel.trySend(Unit)
    }
}

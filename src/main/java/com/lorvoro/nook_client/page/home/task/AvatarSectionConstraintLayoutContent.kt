/*
 * Builds the home page's lower content inside a ConstraintLayoutScope supplied by the caller: a
 * left column holding the energy row, the plan status row and a progress bar, and an avatar pane
 * pinned to the parent's end. The column's end is linked to the pane's start, so the column gets
 * whatever width the pane, its margins and the spacing leave over. Each composition writes
 * contentTracker, records the scope's helpers hash, resets the scope and creates fresh refs before
 * placing anything. Afterwards it compares the hash and schedules onHelpersChanged if it changed.
 * Taps on the energy row and on the avatar pane go to their callbacks with no ripple.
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
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension

import com.lorvoro.nook_client.ui.theme.ColorPalette

// 主页：底层内容（ConstraintLayout）。修改各行位置、间距，请编辑此文件。
@Composable
internal fun AvatarSectionConstraintLayoutContent(contentTracker: MutableState<Unit>, scope: ConstraintLayoutScope, onHelpersChanged: () -> Unit, leading: Dp,spacing: Dp,leftBottomPadding: Dp,circleSize: Dp,avatarSize: Dp,bgToEditTopGap: Dp,contentBottomGap: Dp,gradientAvatarBgHeight: Dp,editH: Dp,editHPad: Dp,editMinWDp: Dp,editSp: TextUnit,targetAvatarModel: String,trailing: Dp,rightWidth: Dp,onAvatarClick: () -> Unit,energyRowOffsetUp: Dp,onEnergyClick: () -> Unit,energyClickVerticalPadding: Dp,energyToPlanStatusGap: Dp,barSpacing: Dp,planStatusToProgressGap: Dp,progressH: Dp,progressR: Dp,planProgress: Float,layoutScale: Float,energyText: String,energyValue: Int,energyFontSp: TextUnit,energyChevronGap: Dp,energyChevronWidth: Dp,energyChevronHeight: Dp,energyBottomAlignPadding: Dp,energyChevronLeadingCompensation: Dp,barW: Dp,barH: Dp,planStatusText: String,hintSp: TextUnit) {
        // Assigns the caller's tracker state on every composition of this block. Whether writing
        // an equal Unit notifies readers depends on the policy the caller created the state with.
        contentTracker.value = Unit
        // Read before reset so that the check at the end can tell whether this composition changed
        // the scope's helpers.
        val helpersHashCode = scope.helpersHashCode
        // Clears the refs and helpers from the previous pass, so the createRefs call below starts
        // from an empty scope each time.
        scope.reset()
        val (columnLeft, avatarRight) = scope.createRefs()
        // Keyed on every value the lambda captures, including avatarRight, because the refs are
        // recreated after each reset. Between changes, constrainAs receives the same lambda
        // instance.
        val columnConstraints =
            remember<ConstrainScope.() -> Unit>(leading, avatarRight, spacing, leftBottomPadding) {
                {
                    start.linkTo(parent.start, margin = leading)
                    end.linkTo(avatarRight.start, margin = spacing)
                    bottom.linkTo(parent.bottom, margin = leftBottomPadding)
                    // The width is the space between the two links. For example, with a 400dp
                    // parent, leading 16, spacing 12, rightWidth 120 and trailing 16, the column
                    // gets 400 - 16 - 12 - 120 - 16 = 236dp.
                    width = Dimension.fillToConstraints
                }
            }
        // zIndex 2 draws the column over the avatar pane wherever the unbounded energy row or the
        // unclipped status text reaches into it.
        Column(
            modifier =
                with(scope) {
                    Modifier.constrainAs(columnLeft, columnConstraints)
                }
                    .zIndex(2f),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // 能量区：数值与箭头
            Row(
                modifier =
                    Modifier
                        .offset(y = -energyRowOffsetUp)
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
                // Only a positive energyValue counts as in progress; zero or a negative value does
                // not. The shown text comes from energyText separately.
                EnergyValueWithChevron(
                    value = energyText,
                    inProgress = energyValue > 0,
                    numberFontSp = energyFontSp,
                    chevronGap = energyChevronGap,
                    chevronWidth = energyChevronWidth,
                    chevronHeight = energyChevronHeight,
                    bottomAlignPadding = energyBottomAlignPadding,
                    chevronLeadingCompensation = energyChevronLeadingCompensation,
                )
            }
            // The offset above moves the energy row only when drawn, not in layout, so the visible
            // gap here is energyToPlanStatusGap plus energyRowOffsetUp.
            Spacer(Modifier.height(energyToPlanStatusGap))
            // 计划状态：短竖条 + 状态文字，间距 barSpacing
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(barSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A corner radius of half the height gives fully round ends; for example, a barH
                // of 12dp gives a 6dp radius.
                Box(
                    Modifier
                        .width(barW)
                        .height(barH)
                        .clip(RoundedCornerShape(barH / 2))
                        .background(ColorPalette.theme),
                )
                // weight(1f) takes the row width left after the bar and barSpacing. With softWrap
                // off and Visible overflow, a long status stays on one line and draws past its
                // bounds instead of being cut off.
                Text(
                    text = planStatusText,
                    modifier =
                        Modifier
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
            Spacer(Modifier.height(planStatusToProgressGap))
            TaskProgressBar(
                progressH = progressH,
                progressR = progressR,
                planProgress = planProgress,
                layoutScale = layoutScale,
            )
        }
        // Keyed only on trailing and rightWidth, since these are the only values the lambda
        // captures.
        val avatarColumnConstraints = remember<ConstrainScope.() -> Unit>(trailing, rightWidth) {
            {
                end.linkTo(parent.end, margin = trailing)
                top.linkTo(parent.top)
                bottom.linkTo(parent.bottom)
                width = Dimension.value(rightWidth)
                // Stretches the pane from the parent's top to its bottom, so it takes the parent's
                // full height at the fixed rightWidth.
                height = Dimension.fillToConstraints
            }
        }
        // 点击区域覆盖整个右侧头像栏
        val avatarTapInteraction = remember { MutableInteractionSource() }
        TaskAvatarRightPane(
            circleSize,
            avatarSize,
            bgToEditTopGap,
            contentBottomGap,
            gradientAvatarBgHeight,
            editH,
            editHPad,
            editMinWDp,
            editSp,
            targetAvatarModel,
            with(scope) {
                // fillMaxSize after constrainAs fills the constrained box. clip comes before
                // clickable, so the whole pane is the tap target, bounded by its rectangle.
                Modifier.constrainAs(avatarRight, avatarColumnConstraints)
            }
                .fillMaxSize()
                .clip(RectangleShape)
                .clickable(
                    interactionSource = avatarTapInteraction,
                    indication = null,
                    onClick = onAvatarClick,
                ),
        )
        // A changed hash means the helpers changed during this composition. SideEffect runs the
        // callback only after the composition is applied, never while composing.
        if (scope.helpersHashCode != helpersHashCode) {
            SideEffect(onHelpersChanged)
        }
}

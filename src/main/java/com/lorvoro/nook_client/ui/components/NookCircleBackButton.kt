/*
 * Circular navigation buttons for Compose, 40dp across, with a soft pinkish drop shadow. The
 * shadow is a private modifier that paints a blurred oval behind its node and shifts it downward.
 * NookCircleSlotButton adds that shadow to a full-size, untinted drawable. The back, profile and
 * close buttons only pick the drawable and the spoken label for it. NookCircleIconButton puts the
 * same shadow under a translucent white disc that holds a smaller glyph. NookLineBackButton has no
 * shadow or fill, and none of the clickables draw a press indication.
 */
package com.lorvoro.nook_client.ui.components

import android.graphics.BlurMaskFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Both circular variants use this one size, so the shadow oval's radii come out at half of it and
 * the shadow is a true circle.
 */
private val NOOK_CIRCLE_ICON_BUTTON_SIZE_DP: Dp = 40.dp
private val NOOK_CIRCLE_ICON_BUTTON_ICON_SIZE_DP: Dp = 14.dp
private val NOOK_LINE_BACK_ICON_SIZE_DP: Dp = 17.dp

/** 뒤로가기 전용 선화 아이콘(원형 배경 없이 간단히 쓸 때). */
@Composable
fun NookLineBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconTint: Color = ColorPalette.textPrimary,
) {
    // The outer 40×40 box sets the layout footprint. Only the inner 36dp box is clickable, so taps
    // in the 2dp rim around it do nothing.
    Box(
        modifier = modifier
            .width(40.dp)
            .height(40.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The interaction source is remembered so it stays the same across recompositions. Because
        // the indication is null, pressing shows no visual feedback.
        val interactionSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .size(36.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_arrow_left),
                contentDescription = stringResource(R.string.common_back),
                modifier = Modifier.size(NOOK_LINE_BACK_ICON_SIZE_DP),
                tint = iconTint,
            )
        }
    }
}

/**
 * Alpha of the white disc fill: 0.65 lets what lies beneath show through.
 */
private const val NOOK_CIRCLE_ICON_GLASS_FILL_ALPHA = 0.65f

private val NOOK_CIRCLE_ICON_SHADOW_OFFSET_Y_DP: Dp = 6.dp

private val NOOK_CIRCLE_ICON_SHADOW_BLUR_DP: Dp = 12.dp

/** 원형 버튼용 은은한 드롭 쉐도 색 (#E3A99A, 알파 0x33). */
private val NOOK_CIRCLE_ICON_SHADOW_COLOR: Color = Color(0x33E3A99A)

/**
 * The shadow is drawn before the content, with a new Paint built on each draw pass. It is a
 * rounded rect the size of the node, with radii of half the width and half the height. That makes
 * a circle for a square node and an ellipse for any other shape.
 */
private fun Modifier.nookCircleSoftShadow(
    color: Color,
    offsetY: Dp,
    blurRadius: Dp,
): Modifier =
    drawBehind {
        drawIntoCanvas { canvas ->
            val p = androidx.compose.ui.graphics.Paint()
            with(p.asFrameworkPaint()) {
                // The blur radius is turned into pixels for the current density, and the color is
                // packed to ARGB for the framework paint.
                maskFilter = BlurMaskFilter(blurRadius.toPx(), BlurMaskFilter.Blur.NORMAL)
                this.color = color.toArgb()
            }
            // Example at density 2: 6dp becomes 12px, so for an 80px node the oval spans from y 12
            // to y 92. It spills below the bounds because drawBehind does not clip.
            val dy = offsetY.toPx()
            canvas.drawRoundRect(
                left = 0f,
                top = dy,
                right = size.width,
                bottom = size.height + dy,
                radiusX = size.width / 2f,
                radiusY = size.height / 2f,
                paint = p,
            )
        }
    }

/**
 * 뒤로·프로필·닫기 공통 **껍질**: 외부 그림자 + 40dp 크기를 고정하고,
 * 내부 아이콘만 `iconResId`로 갈아 끼운다. 배경·눌림 효과 없음.
 */
@Composable
private fun NookCircleSlotButton(
    iconResId: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Size comes before the shadow so drawBehind measures 40dp. Clickable comes last, so the whole
    // 40dp area takes taps.
    Box(
        modifier = modifier
            .size(NOOK_CIRCLE_ICON_BUTTON_SIZE_DP)
            .nookCircleSoftShadow(
                color = NOOK_CIRCLE_ICON_SHADOW_COLOR,
                offsetY = NOOK_CIRCLE_ICON_SHADOW_OFFSET_Y_DP,
                blurRadius = NOOK_CIRCLE_ICON_SHADOW_BLUR_DP,
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon fills the whole 40dp slot with its tint unspecified, so the drawable's own
        // colors, including any circle it draws, show unchanged.
        Icon(
            painter = painterResource(iconResId),
            contentDescription = contentDescription,
            modifier = Modifier.size(NOOK_CIRCLE_ICON_BUTTON_SIZE_DP),
            tint = Color.Unspecified,
        )
    }
}

/** 40×40 반투명 흰 원형 아이콘 버튼. 그림자는 `nookCircleSoftShadow`, 틴트 없음. */
@Composable
fun NookCircleIconButton(
    iconResId: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    /** 버튼은 40dp 고정, 안쪽 글리프 크기만 `iconSize`로 조절(기본 14dp). */
    iconSize: Dp = NOOK_CIRCLE_ICON_BUTTON_ICON_SIZE_DP,
) {
    val s = NOOK_CIRCLE_ICON_BUTTON_SIZE_DP
    Box(
        modifier = modifier
            .size(s)
            .nookCircleSoftShadow(
                color = NOOK_CIRCLE_ICON_SHADOW_COLOR,
                offsetY = NOOK_CIRCLE_ICON_SHADOW_OFFSET_Y_DP,
                blurRadius = NOOK_CIRCLE_ICON_SHADOW_BLUR_DP,
            ),
        contentAlignment = Alignment.Center,
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        // The shadow sits on the outer box and the clip sits on this inner one. This order keeps
        // the circular clip from cutting off the offset, blurred shadow.
        Box(
            modifier = Modifier
                .size(s)
                .clip(CircleShape)
                .background(
                    color = Color.White.copy(alpha = NOOK_CIRCLE_ICON_GLASS_FILL_ALPHA),
                    shape = CircleShape,
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is iconSize wide (14dp by default) and centered in the disc. Its colors
            // come from the drawable because no tint is applied.
            Icon(
                painter = painterResource(iconResId),
                contentDescription = contentDescription,
                modifier = Modifier.size(iconSize),
                tint = Color.Unspecified,
            )
        }
    }
}

/**
 * Back variant of the slot button. Its label resource is the same one NookLineBackButton uses.
 */
@Composable
fun NookCircleBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    NookCircleSlotButton(
        iconResId = R.drawable.icon_back_circle,
        contentDescription = stringResource(R.string.common_back),
        onClick = onClick,
        modifier = modifier,
    )
}

/** 프로필 버튼 — 뒤로와 같은 틀, 아이콘만 `icon_nav_profile`. */
@Composable
fun NookCircleProfileButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same slot as the back button. Only the drawable and the label resource differ.
    NookCircleSlotButton(
        iconResId = R.drawable.icon_nav_profile,
        contentDescription = stringResource(R.string.home_v2_my),
        onClick = onClick,
        modifier = modifier,
    )
}

/** 닫기 버튼 — 뒤로와 같은 틀, 아이콘만 `icon_nav_close`. */
@Composable
fun NookCircleCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same slot again, with the close drawable and the image-picker close label.
    NookCircleSlotButton(
        iconResId = R.drawable.icon_nav_close,
        contentDescription = stringResource(R.string.image_picker_close),
        onClick = onClick,
        modifier = modifier,
    )
}

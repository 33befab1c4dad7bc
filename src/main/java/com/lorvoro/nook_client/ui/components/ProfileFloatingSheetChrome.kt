/*
 * Builds the rounded card, the headers and the save buttons shared by the profile bottom sheets,
 * plus previews of each. ProfileFloatingSheetModal hosts a Material ModalBottomSheet that draws
 * nothing itself, and ProfileFloatingSheetModalContent draws the visible white card inside it.
 * PickerSheetStyle picks the look: toPickerChromeSpec and pickerSheetScrimColor turn it into a
 * chrome spec and a scrim colour, and the header, subtitle and save button branch on it. The
 * text-input header and save button are a separate, fixed-spec pair that reuse the picker close
 * icon. Apart from one remembered interaction source, nothing keeps state, so callers just pass
 * the matching spec and style on each recomposition.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/**
 * A 999dp corner radius is larger than half of any height used here, so the corners become full
 * semicircles, as on the 54dp text-input button. The shadow, clip and border all take this one
 * shape so their outlines line up.
 */
private val TextInputSheetSaveButtonShape = RoundedCornerShape(999.dp)
/**
 * Both the picker header and the text-input header use this top inset, so their titles sit the
 * same distance below the card's top edge.
 */
private val ProfileFloatingSheetTitleTopInset = 26.dp

/**
 * 个人资料半屏：圆角 + 内边距
 */
@Composable
fun ProfileFloatingSheetModalContent(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The modifier order matters: 8dp side margins come first, then the navigation bar inset, then
    // 8dp more at the bottom, so the card floats 8dp above the system bar. These margins stay
    // transparent because ProfileFloatingSheetModal gives the sheet container no colour.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .navigationBarsPadding()
            .padding(bottom = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The clip comes before the background, so the white fill follows the 36dp corners. The
        // caller's children stack in this Column through the ColumnScope receiver.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(36.dp))
                .background(Color.White)
        ) {
            content()
        }
    }
}

/**
 * 个人资料页控制浮层：去掉系统拖动条。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileFloatingSheetModal(
    sheetState: SheetState,
    onDismissRequest: () -> Unit,
    sheetGesturesEnabled: Boolean,
    scrimColor: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    // RectangleShape and a transparent container make the sheet itself invisible, so only the
    // rounded card from ProfileFloatingSheetModalContent shows. The empty dragHandle lambda
    // removes the default handle, and sheetGesturesEnabled and scrimColor are passed through
    // unchanged.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        sheetGesturesEnabled = sheetGesturesEnabled,
        shape = RectangleShape,
        containerColor = Color.Transparent,
        scrimColor = scrimColor,
        dragHandle = {},
    ) {
        // The caller's content is re-bound to the inner Column's ColumnScope, so calls like weight
        // or align act inside the white card.
        ProfileFloatingSheetModalContent {
            content()
        }
    }
}

/**
 * This is a when expression with no else branch, so adding a PickerSheetStyle value stops this
 * from compiling until it gets a spec here.
 */
fun PickerSheetStyle.toPickerChromeSpec(): ProfilePickerChromeSpec = when (this) {
    PickerSheetStyle.Default -> ProfilePickerChromeSpec.Editing
    PickerSheetStyle.Onboarding -> ProfilePickerChromeSpec.Onboarding
}

/**
 * The onboarding scrim is darker than the editing one (alpha 0.40 against 0.32); the two sheets
 * differ only in this opacity.
 */
fun pickerSheetScrimColor(style: PickerSheetStyle): Color = when (style) {
    PickerSheetStyle.Default -> Color.Black.copy(alpha = 0.32f)
    PickerSheetStyle.Onboarding -> Color.Black.copy(alpha = 0.40f)
}

/**
 * 居中标题 + 关闭。
 * [mbtiOnboardingTitleLayout] 为 true 时：不显示副标题，标题下方留 20dp 间距。
 *
 * [onLeadingBack] 非空时在 leading 区显示返回图标 [R.drawable.ic_onboarding_sheet_back]，[leadingBackContentDescription] 为其无障碍描述。
 * 副标题等仍见 [subtitleText]。
 */
@Composable
fun ProfilePickerSheetChromeHeader(
    spec: ProfilePickerChromeSpec,
    style: PickerSheetStyle,
    title: String,
    subtitleText: String?,
    subtitleVariant: ProfilePickerSubtitleVariant = ProfilePickerSubtitleVariant.PickerColumn,
    subtitleTextColor: Color? = null,
    sheetTitleFontWeight: FontWeight,
    showCloseButton: Boolean,
    onDismiss: () -> Unit,
    onLeadingBack: (() -> Unit)?,
    leadingBackContentDescription: String?,
    mbtiOnboardingTitleLayout: Boolean,
) {
    // The leading and trailing slots both use leadingWidth, the larger of the back reserve and the
    // 44dp close width, so the weighted title stays centred. For example, if the spec reserved
    // 56dp with a close button shown, both slots would be 56dp. With no back action and no close
    // button, both are 0dp and the title spans the full row.
    val leadingReserve = if (onLeadingBack != null) spec.leadingReserveWhenPresent else 0.dp
    val closeWidth = if (showCloseButton) 44.dp else 0.dp
    val leadingWidth = leadingReserve.coerceAtLeast(closeWidth)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = ProfileFloatingSheetTitleTopInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // heightIn sets only a minimum, so the row can grow taller than spec.headerRowHeight if
        // its content needs more room.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = spec.headerRowHeight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when {
                // If there is a back action, the leading slot gets the back icon. Otherwise it
                // gets a Spacer of the same leadingWidth, which keeps the row symmetric.
                onLeadingBack != null -> {
                    // 16dp 图标居中于可点击区域
                    val backIconPadding = (spec.leadingBackSize - 16.dp).coerceAtLeast(0.dp) / 2f
                    // Example of the centring padding: a leadingBackSize of 32dp gives (32 − 16) /
                    // 2 = 8dp of inner padding per side. The coerce clamps it to 0 for any size
                    // under 16dp, so the padding is never negative.
                    Row(
                        modifier = Modifier.width(leadingWidth),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Modifier order: the extra start padding sits outside the touch area,
                        // size sets the tappable square, and the padding after clickable shrinks
                        // only the drawn glyph, not the tap area. Tint Unspecified keeps the
                        // drawable's own colours.
                        Icon(
                            painter = painterResource(R.drawable.ic_onboarding_sheet_back),
                            contentDescription = leadingBackContentDescription,
                            modifier = Modifier
                                .padding(start = spec.leadingBackExtraStart)
                                .size(spec.leadingBackSize)
                                .clickable(onClick = onLeadingBack)
                                .padding(backIconPadding),
                            tint = Color.Unspecified,
                        )
                    }
                }
                else -> Spacer(Modifier.width(leadingWidth))
            }
            // The title takes all the width left between the two equal slots. It is kept to one
            // line with an ellipsis, so a long title cannot push the close slot out of view.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = spec.titleColor,
                    fontSize = 16.sp,
                    fontWeight = sheetTitleFontWeight,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // TopEnd alignment puts the 28dp close icon against the slot's outer edge, leaving the
            // spare slot width on the title side. When the close button is hidden, a Spacer of the
            // same width keeps the title centred.
            if (showCloseButton) {
                Box(
                    modifier = Modifier.width(leadingWidth),
                    contentAlignment = Alignment.TopEnd,
                ) {
                    ProfilePickerChromeCloseIcon(
                        spec = spec,
                        modifier = Modifier,
                        onDismiss = onDismiss,
                    )
                }
            } else {
                Spacer(Modifier.width(leadingWidth))
            }
        }
        // The MBTI flag wins: a subtitle is then never drawn, even if one is passed, and a 20dp
        // gap follows instead. Otherwise a subtitle appears only when it is non-null and not blank
        // (a whitespace-only string counts as blank), with a 4dp gap above it. In every other case
        // nothing follows the row.
        if (mbtiOnboardingTitleLayout) {
            Spacer(Modifier.height(20.dp))
        } else if (subtitleText != null && !subtitleText.isBlank()) {
            Spacer(Modifier.height(4.dp))
            ProfilePickerSheetChromeSubtitle(
                text = subtitleText,
                style = style,
                variant = subtitleVariant,
                textColorOverride = subtitleTextColor,
            )
        }
    }
}

@Composable
private fun ProfilePickerChromeCloseIcon(
    spec: ProfilePickerChromeSpec,
    modifier: Modifier,
    onDismiss: () -> Unit,
) {
    // The outer size is both the tap target and the background circle; the inner size is the
    // glyph. Worked numbers: (28 − 16) / 2 = 6dp of padding per side.
    val outer = 28.dp
    val inner = 16.dp
    val padPx = (outer - inner).coerceAtLeast(0.dp) / 2f
    // The circular background appears only when the spec asks for it; otherwise an empty Modifier
    // is chained and the icon draws straight on the sheet.
    val bgModifier = if (spec.closeUseCircleBackground) {
        Modifier
            .clip(CircleShape)
            .background(ColorPalette.inputPopupCloseBackground)
    } else {
        Modifier
    }
    // Size comes first, so the background, the click area and its ripple cover the full 28dp
    // circle. The padding after clickable confines the glyph to the central 16dp.
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = null,
        modifier = modifier
            .size(outer)
            .then(bgModifier)
            .clickable(onClick = onDismiss)
            .padding(padPx),
        tint = ColorPalette.textPrimary,
    )
}

@Composable
fun ProfilePickerSheetChromeSubtitle(
    text: String,
    style: PickerSheetStyle,
    variant: ProfilePickerSubtitleVariant = ProfilePickerSubtitleVariant.PickerColumn,
    textColorOverride: Color? = null,
) {
    // For Default, the variant chooses the type: PickerColumn is bodySmall at 12sp, and
    // RegionSheet is bodyMedium at 14sp. Onboarding ignores the variant and uses 14sp with a
    // different default colour. In every branch, textColorOverride replaces the default colour
    // when it is non-null.
    val textStyle = when (style) {
        PickerSheetStyle.Default -> when (variant) {
            ProfilePickerSubtitleVariant.PickerColumn ->
                MaterialTheme.typography.bodySmall.copy(
                    color = textColorOverride ?: ColorPalette.profileTextPlaceholder,
                    fontSize = 12.sp,
                )
            ProfilePickerSubtitleVariant.RegionSheet ->
                MaterialTheme.typography.bodyMedium.copy(
                    color = textColorOverride ?: ColorPalette.profileTextPlaceholder,
                    fontSize = 14.sp,
                )
        }
        PickerSheetStyle.Onboarding ->
            MaterialTheme.typography.bodyMedium.copy(
                color = textColorOverride ?: ColorPalette.textAuxiliary,
                fontSize = 14.sp,
            )
    }
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = textStyle,
    )
}

/**
 * This button is private, and within this file it is reached only through the
 * useTallDarkRoundedPrimary path of ProfilePickerSheetChromeSaveButton.
 */
@Composable
private fun TaskQuickCreateReminderConfirmButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(40.dp)
    // The 0.6dp stroke fades from a lighter grey at the top to a darker grey at the bottom.
    val strokeBrush = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF8B8B8B).copy(alpha = 0.47f),
            Color(0xFF292929).copy(alpha = 0.78f),
        )
    )
    // The alpha at 0.5 dims the whole button, label included, when it is disabled. The shadow
    // comes before the clip and uses clip = false, so it spreads outside the pill. A disabled
    // button gets a faint white-to-transparent overlay over the solid fill. The border is chained
    // after the fills, so it draws on top of them. Clicks are blocked by enabled, and the lambda
    // checks the same flag again.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .shadow(
                elevation = 8.6.dp,
                shape = shape,
                clip = false,
                ambientColor = ColorPalette.shadow111014_alpha1A,
                spotColor = ColorPalette.shadow111014_alpha1A,
            )
            .clip(shape)
            .background(ColorPalette.inputPopupPrimaryButton)
            .then(
                if (!enabled) {
                    Modifier.background(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color.White.copy(alpha = 0.04f),
                                Color.Transparent,
                            )
                        ),
                        shape = shape,
                    )
                } else {
                    Modifier
                }
            )
            .border(
                width = 0.6.dp,
                brush = strokeBrush,
                shape = shape,
            )
            .clickable(
                enabled = enabled,
                onClick = { if (enabled) onClick() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The label is always white; the disabled look comes only from the alpha applied above.
        Text(
            text = label,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            color = Color.White,
        )
    }
}

@Composable
fun ProfilePickerSheetChromeSaveButton(
    style: PickerSheetStyle,
    onConfirm: () -> Unit,
    enabled: Boolean = true,
    buttonLabel: String? = null,
    useTallDarkRoundedPrimary: Boolean = false,
) {
    // A null buttonLabel falls back to the shared save string resource; any other value is shown
    // as given.
    val label = buttonLabel ?: stringResource(R.string.common_save)
    when (style) {
        PickerSheetStyle.Default -> {
            if (useTallDarkRoundedPrimary) {
                TaskQuickCreateReminderConfirmButton(
                    label = label,
                    enabled = enabled,
                    onClick = onConfirm,
                )
            } else {
                // The default pill is 48dp tall. When disabled, only its background drops to alpha
                // 0.38; the white SemiBold label keeps full opacity.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .shadow(
                            elevation = 10.dp,
                            shape = RoundedCornerShape(999.dp),
                            clip = false,
                            spotColor = Color.Black.copy(alpha = 0.24f),
                        )
                        .clip(RoundedCornerShape(999.dp))
                        .background(
                            if (enabled) {
                                ColorPalette.inputPopupPrimaryButton
                            } else {
                                ColorPalette.inputPopupPrimaryButton.copy(alpha = 0.38f)
                            }
                        )
                        .clickable(enabled = enabled, onClick = { if (enabled) onConfirm() }),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White,
                    )
                }
            }
        }
        // In the onboarding style, enabled changes only whether taps register; the button looks
        // the same either way. A solid fill is drawn first, then a white radial highlight centred
        // on the top-left corner (Offset.Zero). Its 800px radius makes it fade out across most of
        // the button.
        PickerSheetStyle.Onboarding -> {
            val shape = RoundedCornerShape(40.dp)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(shape)
                    .background(ColorPalette.onboardingSaveButtonBackground, shape)
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.1f),
                                Color.Transparent,
                            ),
                            center = Offset.Zero,
                            radius = 800f
                        ),
                        shape = shape,
                    )
                    .border(
                        width = 0.6.dp,
                        color = ColorPalette.neutral8B8B8B.copy(alpha = 0.47f),
                        shape = shape,
                    )
                    .clickable(enabled = enabled, onClick = { if (enabled) onConfirm() }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }
    }
}

// --- 文本输入类控制浮层 ---

@Composable
fun ProfileTextInputSheetChromeHeader(
    title: String,
    onDismiss: () -> Unit,
) {
    // ProfileTextInputChromeSpec is used directly as a value, with no spec passed in by the
    // caller. The row has a fixed 40dp height. The 44dp Spacer on the left mirrors the 44dp close
    // slot on the right, which centres the title.
    val spec = ProfileTextInputChromeSpec
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = ProfileFloatingSheetTitleTopInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.width(44.dp))
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = spec.titleColor,
                    fontSize = spec.titleFontSize,
                    fontWeight = spec.titleFontWeight,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Box(
                modifier = Modifier.width(44.dp),
                contentAlignment = Alignment.TopEnd,
            ) {
                // The close icon borrows the Editing picker spec, so its circle background follows
                // that spec's closeUseCircleBackground flag, not anything in the text-input spec.
                ProfilePickerChromeCloseIcon(
                    spec = ProfilePickerChromeSpec.Editing,
                    modifier = Modifier,
                    onDismiss = onDismiss,
                )
            }
        }
    }
}

@Composable
fun ProfileTextInputSheetChromeSaveButton(
    label: String,
    canSave: Boolean,
    onClick: () -> Unit,
) {
    // The shadow is added only when saving is allowed, so a disabled button sits flat. The
    // background colour itself is the same in both states.
    val shadowModifier = Modifier
        .fillMaxWidth()
        .height(54.dp)
        .then(
            if (canSave) {
                Modifier.shadow(
                    elevation = 8.dp,
                    shape = TextInputSheetSaveButtonShape,
                    clip = false,
                    spotColor = Color.Black.copy(alpha = 0.18f),
                )
            } else {
                Modifier
            }
        )
    // The interaction source is remembered, so the same instance survives recomposition. Passing
    // it with indication = null means a press shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = shadowModifier
            .clip(TextInputSheetSaveButtonShape)
            .background(ColorPalette.inputPopupPrimaryButton)
            .border(
                width = 0.6.dp,
                color = if (canSave) Color.White.copy(alpha = 0.18f) else Color.Transparent,
                shape = TextInputSheetSaveButtonShape,
            )
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = canSave,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The save state shows mainly through the label: SemiBold in the on-dark colour when
        // enabled, Medium in the auxiliary colour when disabled.
        Text(
            text = label,
            fontSize = 16.sp,
            fontWeight = if (canSave) FontWeight.SemiBold else FontWeight.Medium,
            color = if (canSave) ColorPalette.textOnDark else ColorPalette.textAuxiliary,
        )
    }
}

// --- Previews：两套头部 + 副标题 + 保存按钮 ---

@Preview(name = "FloatingSheet – picker editing", showBackground = true)
@Composable
private fun ProfileFloatingSheetChromePreview_PickerEditing() {
    // This preview shows the editing header with a subtitle and a close button, followed by the
    // tall dark Default save button.
    val fontW = FontWeight.W600
    NookclientTheme {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            ProfilePickerSheetChromeHeader(
                spec = ProfilePickerChromeSpec.Editing,
                style = PickerSheetStyle.Default,
                title = "现居地",
                subtitleText = "请精确到市级城市",
                subtitleVariant = ProfilePickerSubtitleVariant.PickerColumn,
                sheetTitleFontWeight = fontW,
                showCloseButton = true,
                onDismiss = {},
                onLeadingBack = null,
                leadingBackContentDescription = null,
                mbtiOnboardingTitleLayout = false,
            )
            Spacer(Modifier.height(16.dp))
            ProfilePickerSheetChromeSaveButton(
                style = PickerSheetStyle.Default,
                onConfirm = {},
                useTallDarkRoundedPrimary = true,
            )
        }
    }
}

/**
 * This preview shows the onboarding header and the onboarding save button, which uses the default
 * save label because none is passed.
 */
@Preview(name = "FloatingSheet – picker onboarding", showBackground = true)
@Composable
private fun ProfileFloatingSheetChromePreview_PickerOnboarding() {
    NookclientTheme {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            ProfilePickerSheetChromeHeader(
                spec = ProfilePickerChromeSpec.Onboarding,
                style = PickerSheetStyle.Onboarding,
                title = "现居地",
                subtitleText = "请精确到市级城市",
                subtitleVariant = ProfilePickerSubtitleVariant.PickerColumn,
                sheetTitleFontWeight = FontWeight.W600,
                showCloseButton = true,
                onDismiss = {},
                onLeadingBack = null,
                leadingBackContentDescription = null,
                mbtiOnboardingTitleLayout = false,
            )
            Spacer(Modifier.height(16.dp))
            ProfilePickerSheetChromeSaveButton(
                style = PickerSheetStyle.Onboarding,
                onConfirm = {},
            )
        }
    }
}

/**
 * Here subtitleTextColor is set, but because mbtiOnboardingTitleLayout is true the subtitle branch
 * is never reached. Only the title and the 20dp gap render above the placeholder text.
 */
@Preview(name = "FloatingSheet – mbti onboarding title (no subtitle)", showBackground = true)
@Composable
private fun ProfileFloatingSheetChromePreview_PickerMbtiTitle() {
    NookclientTheme {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            ProfilePickerSheetChromeHeader(
                spec = ProfilePickerChromeSpec.Editing,
                style = PickerSheetStyle.Default,
                title = "性格类型",
                subtitleText = null,
                subtitleVariant = ProfilePickerSubtitleVariant.PickerColumn,
                subtitleTextColor = ColorPalette.textPrimary,
                sheetTitleFontWeight = FontWeight.W400,
                showCloseButton = true,
                onDismiss = {},
                onLeadingBack = null,
                leadingBackContentDescription = null,
                mbtiOnboardingTitleLayout = true,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "内容区占位",
                color = ColorPalette.textAuxiliary,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * This preview shows the RegionSheet variant under the Default style, which renders bodyMedium at
 * 14sp in the placeholder colour.
 */
@Preview(name = "FloatingSheet – region subtitle sample", showBackground = true)
@Composable
private fun ProfileFloatingSheetChromePreview_RegionSubtitle() {
    NookclientTheme {
        ProfilePickerSheetChromeSubtitle(
            text = "请填写精确到市级城市",
            style = PickerSheetStyle.Default,
            variant = ProfilePickerSubtitleVariant.RegionSheet,
        )
    }
}

/**
 * This preview shows the enabled text-input pair: the header with its mirrored 44dp slots, and a
 * save button with shadow, a visible border and a SemiBold label.
 */
@Preview(name = "FloatingSheet – text input sheet chrome", showBackground = true)
@Composable
private fun ProfileFloatingSheetChromePreview_TextInput() {
    NookclientTheme {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            ProfileTextInputSheetChromeHeader(title = "编辑标签", onDismiss = {})
            Spacer(Modifier.height(16.dp))
            ProfileTextInputSheetChromeSaveButton(
                label = "编辑标签",
                canSave = true,
                onClick = {},
            )
        }
    }
}

/**
 * This preview shows the disabled text-input save button: no shadow, a transparent border and a
 * Medium label in the auxiliary colour.
 */
@Preview(name = "FloatingSheet – text input save disabled", showBackground = true)
@Composable
private fun ProfileFloatingSheetChromePreview_TextInputSaveDisabled() {
    NookclientTheme {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            ProfileTextInputSheetChromeHeader(title = "编辑标签", onDismiss = {})
            Spacer(Modifier.height(16.dp))
            ProfileTextInputSheetChromeSaveButton(
                label = "编辑标签",
                canSave = false,
                onClick = {},
            )
        }
    }
}

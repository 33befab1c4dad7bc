/*
 * Holds fixed composable lambdas for profile picker and text-input sheets, each stored once as a
 * @JvmField on an object. Every sheet comes as a pair: a ColumnScope "Body" lambda, and a
 * no-argument lambda that passes that body to ProfileFloatingSheetModalContent as its content.
 * Each body stacks a header, spacers, an optional centered label and a save button in a padded
 * Column. All dismiss, back, confirm and click callbacks are empty lambdas, so nothing here
 * changes state or reacts to taps.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Members are read-only vals, so each lambda instance is created once when the object initializes
 * and is then reused by every caller.
 */
internal object ComposableSingletonsProfileFloatingSheetChrome {
    /**
     * A composable that emits nothing, for callers that need a content slot left blank.
     */
    @JvmField
    val emptyContent: @Composable () -> Unit = {}

    /**
     * Date sheet in the editing flow, with 16dp side and bottom padding.
     */
    @JvmField
    val editingDatePickerSheetBody: @Composable ColumnScope.() -> Unit =
        {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            ) {
                // Pairs ProfilePickerChromeSpec.Editing with PickerSheetStyle.Default, which is
                // the combination used by both editing picker bodies here; the onboarding bodies
                // instead use Onboarding for both arguments.
                ProfilePickerSheetChromeHeader(
                    spec = ProfilePickerChromeSpec.Editing,
                    style = PickerSheetStyle.Default,
                    title = "选择出生日期",
                    subtitleText = "填写信息越准确，角色天赋测算越精准哦~",
                    subtitleVariant = ProfilePickerSubtitleVariant.PickerColumn,
                    sheetTitleFontWeight = FontWeight.Normal,
                    onDismiss = {},
                    onLeadingBack = null,
                    leadingBackContentDescription = null,
                    showCloseButton = true,
                    mbtiOnboardingTitleLayout = false,
                )
                // The 16dp gap, the label and the 24dp gap below take the place of the picker
                // content between the header and the save button.
                Spacer(modifier = Modifier.height(16.dp))
                // The label uses ColorPalette.profileTextPlaceholder, as the nickname body does,
                // while the onboarding region body uses textAuxiliary.
                Text(
                    text = "（滚轮等内容区）",
                    textAlign = TextAlign.Center,
                    color = ColorPalette.profileTextPlaceholder,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .fillMaxWidth(),
                )
                // The 24dp gap before the save button matches the onboarding region and editing
                // region bodies.
                Spacer(modifier = Modifier.height(24.dp))
                // The button style repeats the header's PickerSheetStyle, so both parts of the
                // sheet follow the same variant.
                ProfilePickerSheetChromeSaveButton(
                    style = PickerSheetStyle.Default,
                    onConfirm = {},
                )
            }
        }

    /**
     * Wraps the date body in the shared floating-sheet container, and each other no-argument sheet
     * follows this pattern.
     */
    @JvmField
    val editingDatePickerSheet: @Composable () -> Unit =
        {
            ProfileFloatingSheetModalContent(
                content = editingDatePickerSheetBody,
            )
        }

    /**
     * Onboarding region sheet, whose 36dp bottom padding is the largest of the bodies here; the
     * others use 16dp or 24dp.
     */
    @JvmField
    val onboardingRegionPickerSheetBody: @Composable ColumnScope.() -> Unit =
        {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 36.dp),
            ) {
                // This is the only header given a back action and label.
                ProfilePickerSheetChromeHeader(
                    spec = ProfilePickerChromeSpec.Onboarding,
                    style = PickerSheetStyle.Onboarding,
                    title = "环境因子",
                    subtitleText = "选择出生地点信息，获取你的成长环境因子～",
                    subtitleVariant = ProfilePickerSubtitleVariant.PickerColumn,
                    sheetTitleFontWeight = FontWeight.Medium,
                    onDismiss = {},
                    onLeadingBack = {},
                    leadingBackContentDescription = "返回",
                    showCloseButton = true,
                    mbtiOnboardingTitleLayout = false,
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "（省市区等内容区）",
                    textAlign = TextAlign.Center,
                    color = ColorPalette.textAuxiliary,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .fillMaxWidth(),
                )
                // Same 24dp gap and button layout as the editing date body, but with the
                // Onboarding button style.
                Spacer(modifier = Modifier.height(24.dp))
                ProfilePickerSheetChromeSaveButton(
                    style = PickerSheetStyle.Onboarding,
                    onConfirm = {},
                )
            }
        }

    /**
     * Reads onboardingRegionPickerSheetBody only when this lambda is composed, not when the object
     * initializes.
     */
    @JvmField
    val onboardingRegionPickerSheet: @Composable () -> Unit =
        {
            ProfileFloatingSheetModalContent(
                content = onboardingRegionPickerSheetBody,
            )
        }

    /**
     * The smallest picker body: a header, one 16dp gap and the save button, with no centered
     * label.
     */
    @JvmField
    val onboardingPersonalityPickerSheetBody: @Composable ColumnScope.() -> Unit =
        {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            ) {
                // With no subtitle, no subtitleVariant is passed, so the header's default applies.
                // The close button is hidden only here.
                ProfilePickerSheetChromeHeader(
                    spec = ProfilePickerChromeSpec.Onboarding,
                    style = PickerSheetStyle.Onboarding,
                    title = "选择人格类型",
                    subtitleText = null,
                    sheetTitleFontWeight = FontWeight.Normal,
                    onDismiss = {},
                    onLeadingBack = null,
                    leadingBackContentDescription = null,
                    showCloseButton = false,
                    mbtiOnboardingTitleLayout = false,
                )
                // With no label, this single 16dp gap is all that separates the header from the
                // button.
                Spacer(modifier = Modifier.height(16.dp))
                ProfilePickerSheetChromeSaveButton(
                    style = PickerSheetStyle.Onboarding,
                    onConfirm = {},
                )
            }
        }

    /**
     * Container wrapper for the personality body.
     */
    @JvmField
    val onboardingPersonalityPickerSheet: @Composable () -> Unit =
        {
            ProfileFloatingSheetModalContent(
                content = onboardingPersonalityPickerSheetBody,
            )
        }

    /**
     * Editing region sheet, the only body that passes ProfilePickerSubtitleVariant.RegionSheet.
     */
    @JvmField
    val editingRegionPickerSheetBody: @Composable ColumnScope.() -> Unit =
        {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            ) {
                // Uses FontWeight.Medium for the title, as the onboarding region header does; the
                // date and personality headers use Normal.
                ProfilePickerSheetChromeHeader(
                    spec = ProfilePickerChromeSpec.Editing,
                    style = PickerSheetStyle.Default,
                    title = "选择地区",
                    subtitleText = "副标题：地区弹窗 Default 下为 14sp",
                    subtitleVariant = ProfilePickerSubtitleVariant.RegionSheet,
                    sheetTitleFontWeight = FontWeight.Medium,
                    onDismiss = {},
                    onLeadingBack = null,
                    leadingBackContentDescription = null,
                    showCloseButton = true,
                    mbtiOnboardingTitleLayout = false,
                )
                // With no label between header and button, this body uses a single 24dp gap.
                Spacer(modifier = Modifier.height(24.dp))
                ProfilePickerSheetChromeSaveButton(
                    style = PickerSheetStyle.Default,
                    onConfirm = {},
                )
            }
        }

    /**
     * Container wrapper for the editing region body.
     */
    @JvmField
    val editingRegionPickerSheet: @Composable () -> Unit =
        {
            ProfileFloatingSheetModalContent(
                content = editingRegionPickerSheetBody,
            )
        }

    /**
     * Text-input sheet body, which uses the text-input header and button in place of the picker
     * ones and has a 24dp bottom padding.
     */
    @JvmField
    val nicknameInputSheetBody: @Composable ColumnScope.() -> Unit =
        {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            ) {
                // This header takes only a title and a dismiss callback, with no spec, style or
                // subtitle.
                ProfileTextInputSheetChromeHeader(
                    title = "编辑昵称",
                    onDismiss = {},
                )
                // 18dp sits above the label and 16dp below it, the only uneven pair of gaps around
                // a label here.
                Spacer(modifier = Modifier.height(18.dp))
                Text(
                    text = "（输入框等区域）",
                    textAlign = TextAlign.Center,
                    color = ColorPalette.profileTextPlaceholder,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Only the save label comes from a string resource, looked up while this lambda
                // composes, so it follows the current locale; the titles and labels are literals.
                val saveLabel = stringResource(R.string.common_save)
                // canSave = true gives the enabled state, in contrast to the disabled body below.
                ProfileTextInputSheetChromeSaveButton(
                    canSave = true,
                    label = saveLabel,
                    onClick = {},
                )
            }
        }

    /**
     * Container wrapper for the enabled nickname body.
     */
    @JvmField
    val nicknameInputSheet: @Composable () -> Unit =
        {
            ProfileFloatingSheetModalContent(
                content = nicknameInputSheetBody,
            )
        }

    /**
     * Same header and padding as the nickname body, but with no centered label.
     */
    @JvmField
    val disabledNicknameInputSheetBody: @Composable ColumnScope.() -> Unit =
        {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            ) {
                ProfileTextInputSheetChromeHeader(
                    title = "编辑昵称",
                    onDismiss = {},
                )
                // One 48dp gap takes the place of the label and the two gaps around it in the
                // enabled nickname body.
                Spacer(modifier = Modifier.height(48.dp))
                val saveLabel = stringResource(R.string.common_save)
                // canSave is false, so this shows the button's disabled state. onClick is a
                // no-op in either state.
                ProfileTextInputSheetChromeSaveButton(
                    canSave = false,
                    label = saveLabel,
                    onClick = {},
                )
            }
        }

    /**
     * Container wrapper for the disabled nickname body.
     */
    @JvmField
    val disabledNicknameInputSheet: @Composable () -> Unit =
        {
            ProfileFloatingSheetModalContent(
                content = disabledNicknameInputSheetBody,
            )
        }
}

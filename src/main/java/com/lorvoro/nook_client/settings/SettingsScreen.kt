/*
 * Builds the settings page in Compose: a fixed top bar, a scrolling column with a profile header
 * card and two rounded grouped cards of rows, and beneath the scroll area a logout button (only
 * when logged in) and an account-deletion link. The screen holds only two pieces of local state,
 * the personal-recommendation switch value and the logout-dialog flag; all other data comes from
 * parameters, and taps are forwarded to caller callbacks. Teen mode is fully controlled by the
 * caller, while personal recommendation flips locally first and then reports the new value. Logout
 * goes through LogoutConfirmDialog, so onLogout runs only after the user confirms.
 */
package com.lorvoro.nook_client.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.profile.ProfileAvatar
import com.lorvoro.nook_client.ui.components.DialogMetrics
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.components.NookSwitch
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/**
 * Corner radius shared by the grouped cards' shadow shape and their clip shape, so the shadow
 * outline and the white fill line up.
 */
private val CARD_RADIUS = 24.dp

/**
 * Horizontal inset of the whole scrolling column; the rows inside the cards add their own 16 dp on
 * top of this.
 */
private val HORIZONTAL_PADDING = 16.dp

/**
 * Gap below the header card and below each grouped card.
 */
private val VERTICAL_SPACING = 12.dp

/**
 * Internal rather than private, so it is visible across the module; here it colours the titles of
 * both plain and switch rows.
 */
internal val SettingsMenuTitleColor = ColorPalette.surfaceSlate0F172A

/**
 * Faint shadow for the grouped cards; the same 5% black is used for both the ambient and the spot
 * colour.
 */
private val SettingsCardShadowElevation = 2.dp
private val SettingsCardShadowColor = ColorPalette.black.copy(alpha = 0.05f)

/**
 * A 48 dp corner radius on the logout pill; the same shape is passed to both the shadow and the
 * Surface so they match.
 */
private val SettingsLogoutButtonShape = RoundedCornerShape(48.dp)
private val SettingsLogoutButtonShadowElevation = 2.dp
/**
 * The ambient shadow is lighter (2%) than the spot shadow (6%), giving a soft edge.
 */
private val SettingsLogoutButtonShadowAmbient = ColorPalette.black.copy(alpha = 0.02f)
private val SettingsLogoutButtonShadowSpot = ColorPalette.black.copy(alpha = 0.06f)

@Composable
fun SettingsScreen(
    isLoggedIn: Boolean,
    nickname: String?,
    avatarUrl: String?,
    nookNumber: String?,
    initialPersonalRecommendOn: Boolean,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onVersionUpdateClick: () -> Unit,
    onAboutNookClick: () -> Unit,
    onUserServerClick: () -> Unit,
    onPersonalRecommendChange: (Boolean) -> Unit,
    onAlgorithmAnnouncementClick: () -> Unit,
    onDeleteAccountClick: () -> Unit,
    onHeaderCardClick: () -> Unit,
    /** 青少年模式开关状态；true 表示已开启 */
    teenModeOn: Boolean,
    onTeenModeOpenClick: () -> Unit,
    onTeenModeCloseClick: () -> Unit,
    /** 为 true 时在「版本更新」行显示数字 1 角标 */
    showVersionUpdateBadge: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Keyed on initialPersonalRecommendOn, so the state is rebuilt whenever the caller passes a
    // different initial value. Between such changes the switch follows local taps. Example:
    // initial true, user taps off, state becomes false and onPersonalRecommendChange(false) fires;
    // if the caller then passes false, the key changes and the state is re-created as false.
    val personalRecommendState = remember(initialPersonalRecommendOn) { mutableStateOf(initialPersonalRecommendOn) }
    // Not keyed, so the dialog stays open or closed across recompositions until one of the dialog
    // callbacks or the logout button changes it.
    val showLogoutDialogState = remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()

    // Status-bar insets are applied to the outer column, so the top bar starts below the status
    // bar and the background colour still fills behind it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ColorPalette.background)
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ColorPalette.background)
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button sits at the start and the title takes the remaining width via
            // weight, with its text centred inside that width.
            NookCircleBackButton(onClick = onBack)
            Text(
                text = stringResource(R.string.sidebar_settings),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium.copy(
                    color = ColorPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                ),
                textAlign = TextAlign.Center
            )
            // Reserves a fixed 40 dp slot at the end, opposite the back button, so the weighted
            // title's centre is shifted only by any difference between this slot and the button's
            // width.
            Spacer(modifier = Modifier.width(40.dp))
        }

        // weight(1f) gives the scrolling column only the height left after the top bar and the
        // bottom section, so the logout button and deletion link stay on screen. Padding comes
        // after verticalScroll, so the padding scrolls along with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = HORIZONTAL_PADDING, vertical = 8.dp)
        ) {
            // 顶部：头像、名称与 Nook 编号卡片
            SettingsHeaderCard(
                nickname = nickname,
                isLoggedIn = isLoggedIn,
                avatarUrl = avatarUrl,
                nookNumber = nookNumber,
                onClick = onHeaderCardClick
            )
            // A square spacer; inside a Column only its 12 dp height affects layout.
            Spacer(modifier = Modifier.size(VERTICAL_SPACING))

            // 组 1：版本更新、关于Nook、用户服务
            SettingsGroupedCard(modifier = Modifier.padding(bottom = VERTICAL_SPACING)) {
                // The badge text is the literal "1" and is shown only when showVersionUpdateBadge
                // is true; passing null hides the badge and its trailing spacer.
                SettingsRow(
                    iconResId = R.drawable.ic_upgrade,
                    title = stringResource(R.string.settings_item_version_update),
                    onClick = onVersionUpdateClick,
                    showArrow = true,
                    trailingBadgeText = if (showVersionUpdateBadge) "1" else null
                )
                // Dividers sit only between rows, so a card with three rows has two dividers.
                SettingsRowDivider()
                SettingsRow(
                    iconResId = R.drawable.ic_info,
                    title = stringResource(R.string.settings_item_about_nook),
                    onClick = onAboutNookClick,
                    showArrow = true
                )
                SettingsRowDivider()
                SettingsRow(
                    iconResId = R.drawable.ic_user_server,
                    title = stringResource(R.string.settings_item_user_server),
                    onClick = onUserServerClick,
                    showArrow = true
                )
            }

            // 组 2：青少年模式、个性化推荐开关
            SettingsGroupedCard(modifier = Modifier.padding(bottom = VERTICAL_SPACING)) {
                // The switch is fully driven by teenModeOn. A tap does not change it locally; it
                // only asks the caller to open or close teen mode, and the switch moves only when
                // the caller passes a new teenModeOn.
                SettingsRowWithSwitch(
                    iconResId = R.drawable.ic_teenager,
                    title = stringResource(R.string.sidebar_teen_mode),
                    checked = teenModeOn,
                    onCheckedChange = { on ->
                        when {
                            // This branch is taken only for an on-to-off change and the next only
                            // for off-to-on. If the reported value equals teenModeOn, neither
                            // callback fires.
                            teenModeOn && !on -> onTeenModeCloseClick()
                            !teenModeOn && on -> onTeenModeOpenClick()
                        }
                    }
                )
                SettingsRowDivider()
                // This switch reads the local personalRecommendState, so it flips at once on tap,
                // before the caller reacts.
                SettingsRowWithSwitch(
                    iconResId = R.drawable.ic_personal_recommendations,
                    title = stringResource(R.string.settings_item_personal_recommend),
                    checked = personalRecommendState.value,
                    onCheckedChange = { on ->
                        personalRecommendState.value = on
                        onPersonalRecommendChange(on)
                    },
                    contentPadding = PaddingValues(start = 16.dp, top = 15.dp, end = 16.dp, bottom = 20.dp)
                )
            }
            // 说明文：个性化推荐开关下面，带「了解更多」可点击
            val descText = stringResource(R.string.settings_item_personal_recommend_desc)
            val moreText = stringResource(R.string.settings_item_learn_more)
            // The link text is joined to the description with one space. Example: description
            // "abc" and link "More" give "abc More", so the link starts at index 4 and ends at
            // index 8.
            val fullDescText = "$descText $moreText"
            val annotatedDesc = buildAnnotatedString {
                append(fullDescText)
                // indexOf finds the first match. If the description itself contains the link text,
                // the earlier copy is styled and made tappable instead of the trailing one.
                val startMore = fullDescText.indexOf(moreText)
                // If the link text is not found, the description is shown plain and no tap ever
                // triggers the announcement callback.
                if (startMore >= 0) {
                    val endMore = startMore + moreText.length
                    addStyle(
                        SpanStyle(
                            color = ColorPalette.theme,
                            textDecoration = TextDecoration.Underline
                        ),
                        startMore,
                        endMore
                    )
                    // The tag and the annotation value are both "detail"; only the tag is checked
                    // when handling taps.
                    addStringAnnotation(tag = "detail", annotation = "detail", start = startMore, end = endMore)
                }
            }
            // ClickableText reports the character offset of each tap. Taps outside the underlined
            // span find no annotation and are ignored.
            ClickableText(
                text = annotatedDesc,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp, bottom = 12.dp),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = ColorPalette.textPrimary_alpha60,
                    fontSize = 14.sp,
                    lineHeight = 21.13.sp
                ),
                onClick = { offset ->
                    if (annotatedDesc.getStringAnnotations(
                            "detail",
                            offset,
                            offset
                        ).firstOrNull() != null
                    ) {
                        onAlgorithmAnnouncementClick()
                    }
                }
            )
        }

        // 已登录时在列表底部显示退出登录按钮，点击弹出确认框
        if (isLoggedIn) {
            Spacer(modifier = Modifier.height(8.dp))
            // Tapping the pill only raises the dialog flag; logout itself waits for confirmation.
            // The custom shadow is drawn with clip = false and the Surface's own shadowElevation
            // is 0, so only the faint custom shadow appears.
            Surface(
                onClick = { showLogoutDialogState.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .shadow(
                        elevation = SettingsLogoutButtonShadowElevation,
                        shape = SettingsLogoutButtonShape,
                        clip = false,
                        ambientColor = SettingsLogoutButtonShadowAmbient,
                        spotColor = SettingsLogoutButtonShadowSpot
                    ),
                shape = SettingsLogoutButtonShape,
                color = ColorPalette.white,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp
            ) {
                ComposableSingletonsSettingsScreenKt.`lambda$-1901199217`()
            }
        }

        // The deletion link is shown whether or not the user is logged in, with 56 dp below it as
        // the bottom margin.
        Spacer(modifier = Modifier.height(24.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 56.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // clickable is on the Text itself, so only the text's bounds respond to taps, not the
            // full-width row.
            Text(
                text = stringResource(R.string.settings_account_deletion_link),
                modifier = Modifier.clickable { onDeleteAccountClick() },
                color = ColorPalette.settingsAccountDeletionLink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
        // All three dialog outcomes clear the flag. On exit the flag is cleared before onLogout
        // runs, so the dialog closes even if the caller stays on this screen.
        if (showLogoutDialogState.value) {
            val logoutDialogTitle = stringResource(R.string.settings_logout_confirm_title)
            val logoutDialogExit = stringResource(R.string.settings_logout_confirm_exit)
            val logoutDialogCancel = stringResource(R.string.common_dialog_cancel)

            LogoutConfirmDialog(
                title = logoutDialogTitle,
                exitText = logoutDialogExit,
                cancelText = logoutDialogCancel,
                onExitClick = {
                    showLogoutDialogState.value = false
                    onLogout()
                },
                onCancelClick = { showLogoutDialogState.value = false },
                onDismiss = { showLogoutDialogState.value = false }
            )
        }
    }
}

/**
 * Preview of a logged-in user with no avatar, a masked number, recommendation on, teen mode off
 * and no update badge; all callbacks are empty.
 */
@Preview(name = "SettingsScreen - Loaded", showBackground = true)
@Composable
private fun SettingsScreenPreview() {
    NookclientTheme {
        WindowPreview {
            SettingsScreen(
                isLoggedIn = true,
                nickname = "个人昵称",
                avatarUrl = null,
                nookNumber = NookNumberMask.maskForDisplay("67889000"),
                initialPersonalRecommendOn = true,
                onBack = {},
                onLogout = {},
                onVersionUpdateClick = {},
                onAboutNookClick = {},
                onUserServerClick = {},
                onPersonalRecommendChange = {},
                onAlgorithmAnnouncementClick = {},
                onDeleteAccountClick = {},
                onHeaderCardClick = {},
                teenModeOn = false,
                onTeenModeOpenClick = {},
                onTeenModeCloseClick = {},
                showVersionUpdateBadge = false,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * Modifier order matters: the shadow comes before clip so it is drawn outside the rounded shape
 * and not cut off, and clip comes before background so the white fill gets the rounded corners.
 * Callers add spacing through the modifier parameter, which is applied first.
 */
@Composable
private fun SettingsGroupedCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = SettingsCardShadowElevation,
                shape = RoundedCornerShape(CARD_RADIUS),
                ambientColor = SettingsCardShadowColor,
                spotColor = SettingsCardShadowColor
            )
            .clip(RoundedCornerShape(CARD_RADIUS))
            .background(ColorPalette.white)
    ) {
        content()
    }
}

/**
 * A 1 dp divider inset 16 dp on each side, so it does not reach the card's rounded edges.
 */
@Composable
private fun SettingsRowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 1.dp,
        color = ColorPalette.profileItemDivider
    )
}

/**
 * Tapping anywhere on the card calls onClick; clip comes before clickable so the ripple stays
 * inside the rounded shape, and padding comes after clickable so the padded area is tappable too.
 * The border is applied after clip, so the white 1 dp edge follows the rounded corners.
 */
@Composable
private fun SettingsHeaderCard(
    nickname: String?,
    isLoggedIn: Boolean,
    avatarUrl: String?,
    nookNumber: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both fallback strings are resolved up front, since stringResource can only be called in a
    // composable context.
    val loggedInFallbackName = stringResource(R.string.settings_header_logged_in)
    val notLoggedInFallbackName = stringResource(R.string.settings_header_guest)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 12.dp,
                shape = RoundedCornerShape(24.dp),
                ambientColor = ColorPalette.mySystemSectionCardShadow.copy(alpha = 0.22f),
                spotColor = ColorPalette.mySystemSectionCardShadow.copy(alpha = 0.45f)
            )
            .clip(RoundedCornerShape(24.dp))
            .border(1.dp, ColorPalette.white, RoundedCornerShape(24.dp))
            .background(ColorPalette.white_alpha74)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProfileAvatar(
                avatarUrl = avatarUrl,
                avatarSize = 64.dp,
                outerRingWidth = 4.dp,
                innerRingWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank nickname counts the same as null. Example: nickname "  " with isLoggedIn
                // true shows the logged-in fallback text; with isLoggedIn false it shows the guest
                // text.
                val displayName = nickname?.takeIf { it.isNotBlank() }
                    ?: if (isLoggedIn) loggedInFallbackName else notLoggedInFallbackName
                Text(
                    text = displayName,
                    color = ColorPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(4.dp))
                // A null nookNumber is passed into the format string as "--", so the label still
                // renders.
                Text(
                    text = stringResource(
                        R.string.settings_header_nook_number,
                        nookNumber ?: "--"
                    ),
                    color = ColorPalette.profileTextSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

@Composable
private fun SettingsRow(
    iconResId: Int,
    title: String,
    onClick: () -> Unit,
    showArrow: Boolean,
    trailingBadgeText: String? = null,
    modifier: Modifier = Modifier,
) {
    // clickable comes before padding, so the 16 dp padding is part of the touch area and the whole
    // row reacts to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Color.Unspecified leaves the drawable's own colours untinted.
        Icon(
            painter = painterResource(iconResId),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Color.Unspecified
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = SettingsMenuTitleColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 24.sp
        )
        // The 22 dp red circle and its 8 dp trailing gap appear only when badge text is given;
        // otherwise the arrow (if shown) sits right after the title.
        if (trailingBadgeText != null) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(ColorPalette.error),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = trailingBadgeText,
                    color = ColorPalette.white,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
        }
        if (showArrow) {
            Icon(
                painter = painterResource(R.drawable.ic_arrow_right),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = ColorPalette.profileTextPlaceholder
            )
        }
    }
}

/**
 * Unlike SettingsRow, the row has no clickable modifier, so only the switch itself reacts to taps.
 * contentPadding defaults to 16 dp all round and can be overridden per row.
 */
@Composable
private fun SettingsRowWithSwitch(
    iconResId: Int,
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 16.dp)
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(iconResId),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Color.Unspecified
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = SettingsMenuTitleColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 24.sp
        )
        // The checked value and the change callback are passed straight through; this row keeps no
        // state of its own.
        NookSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * usePlatformDefaultWidth = false lets the content fill the whole window, so the Box can draw its
 * own 45% black scrim. Tapping the scrim calls onDismiss with no ripple. The card's empty
 * clickable absorbs taps so they do not reach the scrim and close the dialog. The back key also
 * ends in onDismiss through onDismissRequest.
 */
@Composable
internal fun LogoutConfirmDialog(
    title: String,
    exitText: String,
    cancelText: String,
    onExitClick: () -> Unit,
    onCancelClick: () -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ColorPalette.black_alpha45)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                ),
            contentAlignment = Alignment.Center
        ) {
            // The empty onClick is needed: without it, a tap on the card would pass through to the
            // scrim's dismiss handler.
            Surface(
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { }
                ),
                shape = RoundedCornerShape(34.dp),
                // 弹窗背景 #F5F5F5
                color = ColorPalette.surfaceGrayF5F5F5,
                shadowElevation = 12.dp
            ) {
                // The fixed width and 144 dp height keep the layout the same size whatever the
                // title or button text length.
                Column(
                    modifier = Modifier
                        .width(DialogMetrics.horizontalButtonsWidth)
                        // Keep dialog geometry stable so "取消" does not jump.
                        .height(144.dp)
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(start = 22.dp, top = 22.dp),
                        // Title: #000000 16/Medium
                        color = ColorPalette.black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                    // The vertical layout is 22 dp top padding, the title, a 34 dp gap, then the
                    // 48 dp button row, all inside the fixed 144 dp height.
                    Spacer(modifier = Modifier.height(34.dp))
                    // Both buttons take equal weight and are separated by 16 dp, so each gets half
                    // of the width left after the 14 dp side padding and the gap.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 确认：#000000 文字，背景 #787880 29%
                        Text(
                            text = exitText,
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .clip(RoundedCornerShape(100.dp))
                                // Primary action (exit) - light gray
                                .background(ColorPalette.moreActionPressed29787880)
                                .clickable(onClick = onExitClick)
                                .wrapContentSize(Alignment.Center),
                            color = ColorPalette.black,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 24.sp
                        )
                        // Cancel: near-black background + white text
                        Text(
                            text = cancelText,
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                // Radius 100 ("total round corner")
                                .clip(RoundedCornerShape(100.dp))
                                .background(ColorPalette.neutralNearBlack)
                                .clickable(onClick = onCancelClick)
                                .wrapContentSize(Alignment.Center),
                            color = ColorPalette.white,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 24.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Preview draws a background behind the dialog using sample Chinese texts; all callbacks are
 * empty.
 */
@Preview(name = "LogoutConfirmDialog", showBackground = true)
@Composable
private fun LogoutConfirmDialogPreview() {
    NookclientTheme {
        WindowPreview {
            com.lorvoro.nook_client.NookPreviewOnboardingBackground()
            LogoutConfirmDialog(
                title = "确定退出后台管理?",
                exitText = "退出",
                cancelText = "取消",
                onExitClick = {},
                onCancelClick = {},
                onDismiss = {}
            )
        }
    }
}

/*
 * Shows the "my" page. The activity draws edge to edge, collects the view model's `uiState` and
 * passes it to `MyPageScreen`. Data flows one way: the view model emits state, the composables
 * read it, and taps go out either as callbacks to the activity or as ARouter path navigations.
 * `MyPageScreen` stacks a fixed title bar over a scrolling column with the header card, an
 * injectable chart slot, the assessment card, two quick-entry cards and the system section. The
 * view model is told about every resume, and the screen recomposes whenever its state flow emits.
 */
package com.lorvoro.nook_client.page.profile

import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.online.data.model.UserProfile
import com.lorvoro.nook_client.page.online.data.model.displayAvatarUrl
import com.lorvoro.nook_client.ui.components.MineFlowTitleBar
import com.lorvoro.nook_client.ui.components.WeekLineChart
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlin.math.roundToInt

class MyPageActivity : BaseActivity() {

    /**
     * Scoped to this activity by `viewModels()`, so it survives configuration changes, and every
     * composition reads the same instance.
     */
    private val viewModel: UserProfileViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw under the status and navigation bars; this is why `MyPageScreen` adds
        // status bar inset padding itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.parseColor("#F3F3F1")
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Light appearance asks for dark bar icons, which stay readable over the transparent
            // status bar and the light navigation bar color.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only after creation, so whatever `onMyPageResumed` does
        // repeats each time the user comes back from a page opened here.
        viewModel.onMyPageResumed()
    }

    @Composable
    override fun ComposeContent() {
        // `collectAsState` turns the view model's flow into Compose state, so each new emission
        // recomposes the screen with the latest `uiState`.
        val uiState by viewModel.uiState.collectAsState()
        NookclientTheme {
            MyPageScreen(
                uiState = uiState,
                onBack = { finish() },
                onHeaderClick = { ARouter.getInstance().build("/app/profile").navigation(this) },
                chartContent = { MyChartCard(data = uiState.weekChartData) }
            )
        }
    }
}


// ─── Chart card visual tokens ─────────────────────────────────────────────────
private val MyChartCardShadowElevation = 2.dp
/**
 * Black at 5% alpha, used for both the ambient and the spot shadow of the chart card.
 */
private val MyChartCardShadowColor = Color.Black.copy(alpha = 0.05f)

/** System messages + settings wrapper — height 96. Colors: [ColorPalette.mySystemSectionCard*]. */
private val MySystemSectionCardHeight = 96.dp

/** Rounded corners 28 on [MySystemSectionCardHeight] */
private val MySystemSectionCornerRadius = 28.dp

/** My page: title bar, profile header, chart slot and entry cards */
@Composable
fun MyPageScreen(
    uiState: UserProfileUiState,
    onBack: () -> Unit,
    onHeaderClick: () -> Unit,
    modifier: Modifier = Modifier,
    // Injectable area for etc functionalities
    chartContent: @Composable () -> Unit = {
        MyChartCard()
    },
) {
    // Status bar inset padding keeps the title bar below the status bar, because decor fitting is
    // turned off in `onCreate`.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ColorPalette.background)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        MineFlowTitleBar(
            title = stringResource(id = R.string.home_v2_my),
            onBack = onBack,
        )
        // `weight(1f)` gives the scrolling column exactly the height left under the title bar, so
        // only the cards scroll and the title bar stays fixed.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 10.dp, end = 16.dp),
        ) {
            MyHeaderCard(
                profile = uiState.userProfile,
                avatarCacheKey = uiState.avatarCacheKey,
                onClick = onHeaderClick,
            )
            Spacer(modifier = Modifier.height(16.dp))

            // Caller-supplied slot placed between two 16dp spacers; the default draws
            // `MyChartCard` with an empty list.
            chartContent()

            Spacer(modifier = Modifier.height(16.dp))
            MyAssessmentLabCard()
            Spacer(modifier = Modifier.height(16.dp))
            MyQuickEntryRow(state = uiState)
            Spacer(modifier = Modifier.height(16.dp))
            MySystemSection()
        }
    }
}

/**
 * Uses `UserProfileUiState()` with its default values and the default chart slot, so the preview
 * chart shows seven zero points.
 */
@Preview(name = "My page", showSystemUi = true, showBackground = true)
@Composable
private fun MyPageScreenPreview() {
    NookclientTheme {
        MyPageScreen(
            uiState = UserProfileUiState(),
            onBack = {},
            onHeaderClick = {},
        )
    }
}

/** --- 1 个人信息卡片 */
@Composable
private fun MyHeaderCard(
    profile: UserProfile?,
    avatarCacheKey: Long,
    onClick: () -> Unit,
) {
    // A remembered interaction source with `indication = null` makes the whole header tappable
    // without a ripple or pressed highlight.
    val clickSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = clickSource,
                indication = null,
                onClick = onClick,
            ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `displayAvatarUrl` is called on a nullable profile, and a null result skips the
            // `let`. For a nonzero key the key is added as a query: raw "a.png" with key 17
            // becomes "a.png?cache_key=17". A key of 0 leaves the URL as it is, so every change of
            // key gives a new URL string.
            val profileAvatarUrl = profile.displayAvatarUrl()
                ?.let { raw -> if (avatarCacheKey == 0L) raw else "$raw?cache_key=$avatarCacheKey" }

            ProfileAvatar(
                avatarUrl = profileAvatarUrl,
                avatarSize = 80.dp,
                modifier = Modifier,
            )
            Spacer(modifier = Modifier.width(25.dp))
            // `weight(1f)` gives the text column the width left after the 80dp avatar and the 25dp
            // gap, so long text ellipsizes instead of pushing the row wider.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f),
                verticalArrangement = Arrangement.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null profile or nickname shows an empty line rather than failing.
                    Text(
                        text = profile?.nickname.orEmpty(),
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = ColorPalette.profileTextPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight(600),
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The edit icon is decorative, with no content description, because the tap is
                    // handled by the whole header box.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_edit),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                val nookNumberLabel = stringResource(id = R.string.profile_field_nook_number)
                // The label and value are joined with a full-width colon. A null profile or number
                // leaves only "label：".
                Text(
                    text = "$nookNumberLabel：${profile?.nookNumber.orEmpty()}",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = ColorPalette.textPrimary,
                        fontSize = 16.sp,
                        lineHeight = 20.sp,
                        lineHeightStyle = LineHeightStyle(
                            alignment = LineHeightStyle.Alignment.Center,
                            trim = LineHeightStyle.Trim.None,
                        ),
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Chart card: weekly NOOK bars — data lives in this UI layer. */
@Composable
fun MyChartCard(
    data: List<Float> = emptyList(),
) {
    // An empty list becomes seven zeros, so the chart always receives points even before any data
    // arrives.
    val chartData: List<Float> = data.ifEmpty { List(7) { 0f } }
    // The fixed 229dp height holds the title row, the 4dp spacer and the 160dp chart inside the
    // padding. The shadow comes before the clip so it is drawn outside the rounded shape instead
    // of being cut off.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(229.dp)
            .shadow(
                elevation = MyChartCardShadowElevation,
                ambientColor = MyChartCardShadowColor,
                spotColor = MyChartCardShadowColor,
                shape = RoundedCornerShape(28.dp),
            )
            .clip(RoundedCornerShape(28.dp))
            .background(ColorPalette.profileCardBackground)
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            // `weight(1f)` lets the trailing text keep its natural width while the title takes the
            // rest and ellipsizes first.
            Text(
                modifier = Modifier.weight(1f),
                text = stringResource(id = R.string.my_chart_title),
                style = MaterialTheme.typography.titleMedium.copy(
                    color = ColorPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight(600),
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val chartTitleTrailing = stringResource(id = R.string.my_chart_title_trailing)
            Text(
                text = chartTitleTrailing,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = Color.Black.copy(alpha = 0.4f),
                    fontSize = 8.sp,
                    fontWeight = FontWeight(500),
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // The callout is shown only when at least one value is above zero; all zeros or negatives
        // mean no peak label.
        val validPeak = chartData.any { it > 0f }
        // The peak is the largest value, rounded and clamped to 0..100. The sample week
        // 35,48,62,55,73,66,80 gives 80; a max of 72.5 rounds to 73; a max of 120.4 becomes 100.
        val peak = chartData.maxOrNull()?.roundToInt()?.coerceIn(0, 100) ?: 0
        val peakCallout = if (validPeak) {
            // The rounded peak is formatted into the callout string resource as an integer
            // argument.
            stringResource(id = R.string.my_chart_peak_callout, peak)
        } else {
            null
        }
        // `peakCalloutText` is null when no value is positive.
        WeekLineChart(
            data = chartData,
            peakCalloutText = peakCallout,
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
        )
    }
}

/** --- 3 历史复习记录 &  收藏的浏览内容 卡片 */
@Composable
private fun MyQuickEntryCard(
    title: String,
    subtitle: String,
    @DrawableRes iconResId: Int,
    cardBackground: Color,
    iconTint: Color,
    diagonalGradientStart: Color? = null,
    cardBorderColor: Color? = null,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The 28dp shape is shared by the clip, the solid background and the border, so all three
    // follow the same corners.
    val shape = RoundedCornerShape(28.dp)
    val bgModifier =
        if (diagonalGradientStart != null) {
            // When a gradient start is given, `cardBackground` is not used. The card is painted
            // from the start color at the top-left corner to white at the bottom-right corner,
            // across the full size.
            Modifier
                .drawBehind {
                    // Converted to pixels inside the draw scope, so the gradient's corner radius
                    // matches the 28dp clip shape at any density.
                    val cornerRadiusPx = 28.dp.toPx()
                    drawRoundRect(
                        brush =
                            Brush.linearGradient(
                                colors = listOf(diagonalGradientStart, Color.White),
                                start = Offset.Zero,
                                end = Offset(size.width, size.height),
                            ),
                        cornerRadius = CornerRadius(cornerRadiusPx, cornerRadiusPx),
                    )
                }
        } else {
            Modifier.background(cardBackground, shape)
        }
    val clickSource = remember { MutableInteractionSource() }
    // The order matters: clip, then background, then an optional border, then click, then padding
    // last. Putting padding last keeps the whole card tappable while insetting only the icon and
    // text. `fillMaxHeight` fills the row's 137dp.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(shape)
            .then(bgModifier)
            .then(
                if (cardBorderColor != null) {
                    Modifier.border(
                        width = 1.dp,
                        color = cardBorderColor,
                        shape = shape,
                    )
                } else {
                    Modifier
                },
            )
            .clickable(
                interactionSource = clickSource,
                indication = null,
                onClick = onClick,
            )
            .padding(start = 22.dp, top = 20.dp, bottom = 20.dp),
    ) {
        Column {
            Icon(
                painter = painterResource(id = iconResId),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = iconTint,
            )
            // The 9dp gap separates the 40dp icon from the title; the subtitle follows the title
            // with no gap.
            Spacer(modifier = Modifier.height(9.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = ColorPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = ColorPalette.myEntrySubtitle,
                    fontSize = 14.sp,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun MyQuickEntryRow(state: UserProfileUiState) {
    // Captured during composition so the click lambdas can pass a context to ARouter navigation.
    val context = LocalContext.current
    // Two columns of equal width and the same height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(137.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The review count prefers `state.reviewCardsCount`, then the profile's
        // `historyReviewCompletedCount`, then 0. For example, null and 5 give 5, while 3 and 5
        // give 3.
        val reviewDone =
            state.reviewCardsCount
                ?: state.userProfile?.historyReviewCompletedCount ?: 0
        // `weight(1f)` on each of the two cards, plus the 12dp gap, splits the row's width evenly.
        MyQuickEntryCard(
            modifier = Modifier.weight(1f),
            title = stringResource(id = R.string.my_history_review),
            subtitle = stringResource(id = R.string.my_history_review_subtitle, reviewDone),
            iconResId = R.drawable.ic_history,
            cardBackground = ColorPalette.myEntryHistoryCardBg,
            iconTint = ColorPalette.myEntryHistoryIconTint,
            diagonalGradientStart = ColorPalette.myEntryHistoryCardGradientStart,
            cardBorderColor = ColorPalette.myEntryHistoryCardBorder,
            onClick = {
                ARouter.getInstance().build("/app/history_review").navigation()
            },
        )
        MyQuickEntryCard(
            modifier = Modifier.weight(1f),
            title = stringResource(id = R.string.my_favorites),
            subtitle = stringResource(
                id = R.string.my_favorites_subtitle,
                state.favoritesCount ?: 0,
            ),
            iconResId = R.drawable.ic_favorites,
            cardBackground = ColorPalette.myEntryFavoritesCardBg,
            iconTint = ColorPalette.myEntryFavoritesIconTint,
            diagonalGradientStart = ColorPalette.myEntryFavoritesCardGradientStart,
            cardBorderColor = ColorPalette.myEntryFavoritesCardBorder,
            onClick = {
                ARouter.getInstance().build("/app/favorites_center").navigation(context)
            },
        )
    }
}

/** --- 4 Assessment Lab */
@Composable
private fun MyAssessmentLabCard() {
    val context = LocalContext.current
    val shape = RoundedCornerShape(24.dp)
    // Unlike the other cards, this one keeps `clickable`'s default indication, so a tap shows the
    // standard pressed feedback. The background is a horizontal gradient from the theme color to
    // the warning color.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(144.dp)
            .clip(shape)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        ColorPalette.theme,
                        ColorPalette.warning,
                    ),
                ),
            )
            .clickable {
                ARouter.getInstance().build("/app/evaluation").navigation(context)
            },
    ) {
        // The column fills the 144dp card and centers its three parts vertically within the
        // padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, top = 16.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_mbti),
                    contentDescription = null,
                    modifier = Modifier.size(width = 13.dp, height = 13.dp),
                    tint = ColorPalette.surfaceBlueDBEAFE,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Assessment Lab",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    text = stringResource(id = R.string.my_assessment_lab_subtitle),
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Normal,
                        color = Color.White.copy(alpha = 0.9f),
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterStart,
            ) {
                // A 999dp radius is far larger than the pill's height, so both ends are fully
                // rounded.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.2f))
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = stringResource(id = R.string.my_assessment_lab_action),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                }
            }
        }

        // Declared after the column in the same `Box`, so it is drawn on top at the bottom-end
        // corner, faded to 10% alpha.
        Image(
            painter = painterResource(id = R.drawable.bg_assesment),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 8.dp, bottom = 8.dp)
                .alpha(0.1f)
                .size(width = 40.dp, height = 50.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/** --- 5 巨大的设置（系统通知，设置同一个巨大框框里的
 * 系统通知：source:notification*/
@Composable
private fun MySystemSection() {
    val context = LocalContext.current
    val cardShape = RoundedCornerShape(MySystemSectionCornerRadius)
    val system = ColorPalette.mySystemSectionCardShadow
    // `copy` sets the alpha to 0.35 outright instead of scaling the color's existing alpha.
    val ambient = system.copy(alpha = 0.35f)
    // The bottom padding comes before the height, so the card itself is 96dp with 12dp of empty
    // space below it. The card's layers are a shadow, a clip, a white border, a 74% white fill and
    // a drawn gradient.
    Column(
        modifier = Modifier
            .padding(bottom = 12.dp)
            .fillMaxWidth()
            .height(MySystemSectionCardHeight)
            .shadow(
                elevation = 12.dp,
                ambientColor = ambient,
                spotColor = system,
                shape = cardShape,
            )
            .clip(cardShape)
            .border(width = 1.dp, color = Color.White, shape = cardShape)
            .background(
                Color.White.copy(alpha = 0.74f),
                shape = cardShape,
            )
            .drawBehind {
                // Skips drawing when the layout has no area, since a gradient over zero height is
                // meaningless.
                if (size.width <= 0f || size.height <= 0f) return@drawBehind
                val r = MySystemSectionCornerRadius.toPx()
                // Transparent through the upper part, then a soft tint toward the bottom
                val vertical = Brush.verticalGradient(
                    0.45f to Color.Transparent,
                    1.0f to Color(0xFFF9F9F9).copy(alpha = 0.5f),
                    startY = size.height * 0.35f,
                    endY = size.height,
                )
                drawRoundRect(
                    brush = vertical,
                    topLeft = Offset.Zero,
                    size = size,
                    cornerRadius = CornerRadius(r, r),
                )
            },
    ) {
        // Each row takes `weight(1f)`, so the two rows share the 96dp card equally after the 0.5dp
        // divider, about 47.75dp each.
        MySystemRow(
            title = stringResource(id = R.string.my_system_messages),
            modifier = Modifier.weight(1f),
            onClick = {
                ARouter.getInstance().build("/app/notification_center").navigation(context)
            },
        )
        // Padding comes before the background, so the divider line is inset 24dp from both sides
        // instead of spanning the card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .height(0.5.dp)
                .background(ColorPalette.profileItemDivider),
        )
        MySystemRow(
            title = stringResource(id = R.string.sidebar_settings),
            modifier = Modifier.weight(1f),
            onClick = {
                ARouter.getInstance().build("/app/settings").navigation(context)
            },
        )
    }
}

@Composable
private fun MySystemRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No ripple. Padding comes after `clickable`, so the whole weighted row, edge to edge,
    // responds to taps.
    val clickSource = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .clickable(
                interactionSource = clickSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge.copy(
                color = ColorPalette.textPrimary,
                fontSize = 16.sp,
                lineHeight = 24.sp,
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The arrow is decorative, with no content description, and is tinted with the divider
        // color.
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_right),
            contentDescription = null,
            tint = ColorPalette.profileItemDivider,
        )
    }
}

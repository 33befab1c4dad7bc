/*
 * Shows the signed-in user's system notices as a Compose screen. The activity lets the window draw
 * under the system bars, collects the view model's notification StateFlow in ComposeContent, and
 * passes the list and two callbacks down to NotificationCenterScreen. That screen places a
 * centered-title top bar above one of two things: a no-data marker, or a lazy list of
 * SystemNotificationRow items keyed by id with dividers between them. Tapping a row calls the view
 * model's markAsRead, and its StateFlow update recomposes that row in its read styling. Preview
 * functions render the screen and single rows in filled, empty, unread and read states.
 */
package com.lorvoro.nook_client.notification

import android.graphics.Color
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * ComposeContent is an override from BaseActivity. This class sets no content itself, so
 * BaseActivity decides when the Compose tree is built.
 */
class NotificationCenterActivity : BaseActivity() {

    /**
     * The viewModels() delegate keeps one view model per activity scope across configuration
     * changes. Its init load and socket collection therefore start once, not on every rotation.
     */
    private val viewModel: NotificationCenterViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Turning off decor fitting lets content draw under the status and navigation bars. The
        // screen's Column compensates with statusBarsPadding; without it the top bar would sit
        // under the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.WHITE

        // The light-appearance flags make the system draw dark bar icons, so they stay visible on
        // the white navigation bar and over the screen background behind the transparent status
        // bar.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }

    @Composable
    override fun ComposeContent() {
        // collectAsState keeps this composable subscribed while it is in composition. Reading
        // .value below means every emission recomposes the screen: a first-page load, a pushed
        // notice, or a read mark.
        val systemNotifications = viewModel.systemNotifications.collectAsState()
        NookclientTheme {
            // The back callback only finishes the activity. The item callback only marks the
            // notice read and opens nothing.
            NotificationCenterScreen(
                title = stringResource(R.string.notification_center_system_title),
                notifications = systemNotifications.value,
                onBack = { finish() },
                onItemClick = { notification ->
                    viewModel.markAsRead(notification.id)
                }
            )
        }
    }
}


/**
 * The screen holds no state. It renders whatever list and callbacks it is given, which is why the
 * previews can drive it with fixed data.
 */
@Composable
internal fun NotificationCenterScreen(
    title: String,
    notifications: List<SystemNotificationUiModel>,
    onBack: () -> Unit,
    onItemClick: (SystemNotificationUiModel) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.systemNoticeBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // statusBarsPadding moves the content below the status bar that the activity let the
        // window draw under. The outer Box still paints its background color into the bar area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            SystemNotificationTopBar(
                title = title,
                onBack = onBack,
            )

            // The initial StateFlow value is an empty list. So the no-data marker also shows until
            // the first database page arrives, not only when the user has no notices.
            if (notifications.isEmpty()) {
                SystemNotificationEmptyState()
            } else {
                // weight(1f) makes the list take exactly the height left under the 44dp top bar
                // inside the Column.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f),
                    contentPadding = PaddingValues(top = 16.dp, bottom = 16.dp),
                ) {
                    // Keying by id lets Compose keep each row's identity when a refresh inserts
                    // notices at the top or a read mark changes one item. Two items with the same
                    // id would break LazyColumn, which requires unique keys.
                    itemsIndexed(
                        items = notifications,
                        key = { _, item -> item.id },
                    ) { index, item ->
                        Column(modifier = Modifier.fillMaxWidth()) {
                            SystemNotificationRow(
                                item = item,
                                onClick = { onItemClick(item) },
                            )
                            // A divider is drawn only between rows. With three items, indices 0
                            // and 1 get one, and index 2, which equals lastIndex, does not.
                            if (index < notifications.lastIndex) {
                                HorizontalDivider(
                                    modifier = Modifier.fillMaxWidth(),
                                    thickness = 1.dp,
                                    color = ColorPalette.systemNoticeDivider,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one unread and one read item, so both trailing-mark layouts and the single divider between
 * them appear together.
 */
@Preview(showBackground = true, backgroundColor = PreviewSystemNoticeBackgroundArgb)
@Composable
private fun NotificationCenterScreenPreview() {
    NookclientTheme {
        NotificationCenterScreen(
            title = "系统通知",
            notifications = listOf(
                SystemNotificationUiModel(
                    id = 1L,
                    title = "APP功能介绍",
                    timeText = "04-07",
                    content = "开篇点明白露城户籍的功能亮点，简要介绍本公告的目的和适用对象。",
                    isRead = false,
                ),
                SystemNotificationUiModel(
                    id = 2L,
                    title = "APP功能介绍",
                    timeText = "04-07",
                    content = "开篇点明白露城户籍的功能亮点，简要介绍本公告的目的和适用对象。",
                    isRead = true,
                ),
            ),
            onBack = {},
            onItemClick = {},
        )
    }
}

/**
 * Exercises the empty branch: the no-data marker appears under the top bar.
 */
@Preview(showBackground = true, backgroundColor = PreviewSystemNoticeBackgroundArgb)
@Composable
private fun NotificationCenterScreenEmptyPreview() {
    NookclientTheme {
        NotificationCenterScreen(
            title = "系统通知",
            notifications = emptyList(),
            onBack = {},
            onItemClick = {},
        )
    }
}

@Composable
private fun SystemNotificationTopBar(
    title: String,
    onBack: () -> Unit,
) {
    // The bar height is fixed at 44dp. The weighted title is centered between the back button and
    // the trailing 40dp spacer, so it lands at the screen center only when the button is also 40dp
    // wide.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(start = 16.dp, top = 2.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NookCircleBackButton(
            onClick = onBack,
        )
        // weight(1f) gives the title all the width between the two side elements. One line with an
        // ellipsis keeps a long title from wrapping inside the fixed-height bar.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium.copy(
                color = ColorPalette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            ),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(modifier = Modifier.width(40.dp))
    }
}

@Composable
private fun SystemNotificationEmptyState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Draws a centered line–label–line marker: a 60dp by 1dp divider-colored bar on each side
        // of the no-data text, each 12dp away from it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .width(60.dp)
                    .height(1.dp)
                    .background(ColorPalette.systemNoticeDivider),
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = stringResource(R.string.common_no_data),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = ColorPalette.profileTextPlaceholder,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Spacer(modifier = Modifier.width(12.dp))
            Box(
                modifier = Modifier
                    .width(60.dp)
                    .height(1.dp)
                    .background(ColorPalette.systemNoticeDivider),
            )
        }
    }
}

/**
 * Renders one notice, and its read state moves the trailing marks. Unread shows a 10dp theme dot
 * beside the time and an arrow beside the content. Read shows the arrow beside the time and
 * nothing beside the content.
 */
@Composable
internal fun SystemNotificationRow(
    item: SystemNotificationUiModel,
    onClick: () -> Unit,
) {
    // clickable comes before padding in the chain, so the touch target and ripple cover the padded
    // area as well as the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 17.dp),
    ) {
        // A 48dp circular badge holding a 20dp notify icon. The null contentDescription leaves the
        // icon out of accessibility announcements.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(ColorPalette.systemNoticeIconBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_notify),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                // 列表项图标颜色由 [ColorPalette.theme] 提供
                tint = ColorPalette.theme,
            )
        }

        Spacer(modifier = Modifier.width(16.dp))

        // weight(1f) gives the text column all width after the 48dp badge and the 16dp gap. Its
        // texts then wrap or ellipsize inside that width instead of overflowing the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title takes the remaining width, so the time and trailing mark stay pinned
                // to the right edge. A long title is ellipsized instead of pushing them off.
                Text(
                    text = item.title,
                    modifier = Modifier.weight(1f),
                    // 标题颜色固定 [ColorPalette.systemNoticeListItemTitle]（非 textPrimary）
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = ColorPalette.systemNoticeListItemTitle,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 24.sp,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = item.timeText,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = ColorPalette.systemNoticeTime,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 16.sp,
                    ),
                    maxLines = 1,
                )
                // markAsRead flips isRead through the view model's StateFlow. After a tap, this
                // slot swaps the dot for the arrow on the next recomposition.
                if (!item.isRead) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(ColorPalette.theme),
                    )
                } else {
                    Spacer(modifier = Modifier.width(8.dp))
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = ColorPalette.textPrimary
                    )
                }
            }
            // 标题→内容行间固定 2dp
            Spacer(modifier = Modifier.height(2.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Content is capped at two lines with an ellipsis, which bounds each row's height
                // whatever the message length.
                Text(
                    text = item.content,
                    modifier = Modifier.weight(1f),
                    // 正文色走 [ColorPalette.systemNoticeContent]，与标题/时间三段色独立
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = ColorPalette.systemNoticeContent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // Unread items show the arrow here because the top slot holds the dot. Read items
                // leave this slot empty since their arrow sits beside the time.
                if (!item.isRead) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Icon(
                        painter = painterResource(R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = ColorPalette.textPrimary
                    )
                }
            }
        }
    }
}

/**
 * Unread row: the dot is beside the time and the arrow is beside the content.
 */
@Preview(showBackground = true, backgroundColor = PreviewSystemNoticeBackgroundArgb)
@Composable
private fun SystemNotificationRowPreview() {
    NookclientTheme {
        SystemNotificationRow(
            item = SystemNotificationUiModel(
                id = 1L,
                title = "APP功能介绍",
                timeText = "04-07",
                content = "开篇点明白露城户籍的功能亮点，简要介绍本公告的目的和适用对象。",
                isRead = false,
            ),
            onClick = {},
        )
    }
}

/**
 * Read row: the arrow is beside the time and nothing follows the content.
 */
@Preview(showBackground = true, backgroundColor = PreviewSystemNoticeBackgroundArgb)
@Composable
private fun SystemNotificationRowReadPreview() {
    NookclientTheme {
        SystemNotificationRow(
            item = SystemNotificationUiModel(
                id = 2L,
                title = "APP功能介绍",
                timeText = "04-07",
                content = "开篇点明白露城户籍的功能亮点，简要介绍本公告的目的和适用对象。",
                isRead = true,
            ),
            onClick = {},
        )
    }
}

private const val PreviewSystemNoticeBackgroundArgb = 0xFFF0F0F5

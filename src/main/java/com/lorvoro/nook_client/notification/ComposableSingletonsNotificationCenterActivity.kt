/*
 * Holds composable lambdas that draw the notification center screen and single notification rows
 * from fixed inputs. Each Content lambda builds the UI, and its paired Surface lambda passes it as
 * the content of a Surface colored ColorPalette.systemNoticeBackground. Every click callback is
 * empty, so these lambdas only render and never navigate or change state.
 */
@file:Suppress("ktlint:standard:filename")

package com.lorvoro.nook_client.notification

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 通知中心使用的 Compose 内容 lambda。
 */
internal val systemCenterContent: @Composable () -> Unit = {
    NotificationCenterScreen(
        title = stringResource(R.string.notification_center_system_title),
        notifications = emptyList(),
        onBack = {
        },
        onItemClick = {
        }
    )
}

/**
 * The bare Modifier adds no sizing, so the surface takes its size from the screen it wraps, unlike
 * the row surfaces below.
 */
internal val systemCenterSurface: @Composable () -> Unit = {
    Surface(
        modifier = Modifier,
        color = ColorPalette.systemNoticeBackground,
        content = systemCenterContent
    )
}

/**
 * Builds the same screen as systemCenterContent: the title comes from a string resource, the list
 * is empty, and back and item clicks do nothing.
 */
internal val previewCenterContent: @Composable () -> Unit = {
    NotificationCenterScreen(
        title = stringResource(R.string.notification_center_system_title),
        notifications = emptyList(),
        onBack = {
        },
        onItemClick = {
        }
    )
}

internal val previewCenterSurface: @Composable () -> Unit = {
    Surface(
        modifier = Modifier,
        color = ColorPalette.systemNoticeBackground,
        content = previewCenterContent
    )
}

/**
 * This fixed item has isRead false and id 1. Its title, content and time are literal escaped
 * strings, not resources.
 */
internal val systemRowContent: @Composable () -> Unit = {
    SystemNotificationRow(
        item = SystemNotificationUiModel(
            id = 1,
            title = "\u7CFB\u7EDF\u7EF4\u62A4\u901A\u77E5",
            content = "\u4E3A\u63D0\u5347\u670D\u52A1\u8D28\u91CF\uFF0C\u7CFB\u7EDF\u5C06\u4E8E\u4ECA\u665A\u8FDB\u884C\u4F8B\u884C\u7EF4\u62A4\uFF0C\u671F\u95F4\u53EF\u80FD\u5F71\u54CD\u90E8\u5206\u529F\u80FD\u3002",
            timeText = "\u4ECA\u5929 10:30",
            isRead = false
        ),
        onClick = {
        }
    )
}

/**
 * fillMaxWidth stretches the surface so the row spans the whole available width.
 */
internal val systemRowSurface: @Composable () -> Unit = {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = ColorPalette.systemNoticeBackground,
        content = systemRowContent
    )
}

/**
 * Counterpart to the unread row: isRead is true and id is 2, so the two models differ in read
 * state and identity.
 */
internal val readRowContent: @Composable () -> Unit = {
    SystemNotificationRow(
        item = SystemNotificationUiModel(
            id = 2,
            title = "\u8FD9\u662F\u4E00\u6761\u5DF2\u8BFB\u6D88\u606F",
            content = "\u53F3\u4FA7\u4E0D\u5C55\u793A\u672A\u8BFB\u5706\u70B9\uFF0C\u4EC5\u4FDD\u7559\u7BAD\u5934\u3002",
            timeText = "\u6628\u5929 18:00",
            isRead = true
        ),
        onClick = {
        }
    )
}

/**
 * Wraps the read row in the same full-width surface as systemRowSurface.
 */
internal val readRowSurface: @Composable () -> Unit = {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = ColorPalette.systemNoticeBackground,
        content = readRowContent
    )
}

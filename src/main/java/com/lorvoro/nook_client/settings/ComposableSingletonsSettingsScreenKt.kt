/*
 * Holds three ready-made composable lambdas that draw parts of the settings UI with fixed
 * arguments: a full SettingsScreen filled with sample profile values, a LogoutConfirmDialog whose
 * texts come from string resources, and a centered logout label. Each is a val on a singleton
 * object, so it is built once when the object first loads, and every caller gets the same lambda
 * instance. None of them holds state. The resource strings are looked up during composition, so
 * they follow the current locale.
 */
package com.lorvoro.nook_client.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R

object ComposableSingletonsSettingsScreenKt {
    /**
     * Fixed sample state: every callback is a no-op and both switches are off, so nothing here
     * reacts to taps.
     */
    internal val `lambda$-98099542`: @Composable () -> Unit = {
        SettingsScreen(
            true,
            nickname = "预览用户",
            avatarUrl = null,
            nookNumber = "12345678",
            initialPersonalRecommendOn = false,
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
        )
    }

    /**
     * The title and both button labels are read from resources on each composition. The three
     * empty callbacks mean that closing, exiting or cancelling changes nothing.
     */
    internal val `lambda$1620374085`: @Composable () -> Unit = {
        LogoutConfirmDialog(
            title = stringResource(R.string.settings_logout_confirm_title),
            exitText = stringResource(R.string.settings_logout_confirm_exit),
            cancelText = stringResource(R.string.common_dialog_cancel),
            onDismiss = {},
            onExitClick = {},
            onCancelClick = {},
        )
    }

    /**
     * The Box fills the available width and centers its child, with 16.dp of padding above and
     * below the label.
     */
    internal val `lambda$-1901199217`: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.settings_item_logout),
                color = SettingsMenuTitleColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

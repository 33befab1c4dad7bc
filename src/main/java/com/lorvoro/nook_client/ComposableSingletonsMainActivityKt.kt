/*
 * Supplies the labels for the main screen's buttons, one lambda per button, meant for a button's
 * RowScope content slot. Each lambda shows a single Text built from a string resource, so the
 * wording and translations live in the resource files rather than here.
 */
package com.lorvoro.nook_client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Composable lambdas used as button contents on the main screen.
 */
internal object ComposableSingletonsMainActivityKt {
    
    /**
     * stringResource looks the text up from the current resources when the label is composed, so
     * the label follows the device language.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.login_button_get_code)) }
    
    val `lambda-2`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.main_button_qr)) }
    
    val `lambda-3`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.main_button_file_picker)) }
    
    val `lambda-4`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.main_button_video_editor)) }
    
    val `lambda-5`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.main_button_video_player)) }
    
    val `lambda-6`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.main_button_camera)) }
    
    val `lambda-7`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.main_button_privacy_reset)) }
}

/*
 * Shared Compose dimension constants, such as the 50 dp top corner radius for sheets.
 */
package com.lorvoro.nook_client.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Variables {

    val SheetIPhoneTopRadius: Dp = 50.dp
}

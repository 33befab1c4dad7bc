/*
 * Holds a width and height as Dp values, private to this file.
 */
package com.lorvoro.nook_client.page.favorites

import androidx.compose.ui.unit.Dp

private data class TabIconSpec(
    val width: Dp,
    val height: Dp
)

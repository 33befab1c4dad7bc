package com.lorvoro.nook_client.help

import androidx.compose.ui.unit.dp

private const val DEFAULT_EMAIL = "help@support.example"

private val HelpContentHorizontalInset = 20.dp
private val HelpNavHorizontalPadding = 16.dp
private val QrOuterSize = 200.dp
private val QrOuterRadius = 10.dp
/**
 * The 165dp inner square in the 200dp outer box leaves a 17.5dp margin on each side.
 */
private val QrInnerSize = 165.dp
private val ContactCardRadius = 12.dp
private val ContactRowHeight = 52.dp
private val ContactRowHorizontalPadding = 16.dp

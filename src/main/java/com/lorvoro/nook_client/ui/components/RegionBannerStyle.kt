package com.lorvoro.nook_client.ui.components

/**
 * Top banner style of the region picker sheet.
 */
enum class RegionBannerStyle { DefaultDark, LocationBlue }

package com.lorvoro.nook_client.page.mbti_result

import androidx.compose.ui.tooling.preview.Preview

/**
 * Preview shown inside the device frame (system UI on), at the 375 x 812 dp design size.
 */
@Preview(
    showBackground = true,
    showSystemUi = true,
    device = "spec:width=375dp,height=812dp,dpi=440",
)
annotation class PreviewWithHardwareFrame

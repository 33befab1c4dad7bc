/*
 * Holds two composable lambdas for the my page as shared values. One draws the chart card with no
 * data, which `MyChartCard` turns into seven zero points. The other renders `MyPageScreen` with a
 * fixed sample profile and fixed week values.
 */
package com.lorvoro.nook_client.page.profile

import androidx.compose.runtime.Composable

import com.lorvoro.nook_client.page.online.data.model.UserProfile

/**
 * Both vals are created once, when the object is first used, so every caller gets the same lambda
 * instance.
 */
internal object ComposableSingletonsMyPageActivity {
    // Chart card with its default data.
    val defaultChartContent: @Composable () -> Unit = {
        MyChartCard()
    }

    // My page screen filled with sample data.
    val previewContent: @Composable () -> Unit = {
        MyPageScreen(
            uiState = UserProfileUiState(
                isLoading = false,
                userProfile = UserProfile(
                    nickname = "NOOK 玩家预览",
                    reservedPhone = "12345678",
                    unlockedTodayCount = 12
                ),
                weekChartData = listOf<Float>(
                    35f,
                    48f,
                    62f,
                    55f,
                    73f,
                    66f,
                    80f
                ),
            ),
            onBack = {},
            onHeaderClick = {}
        )
    }
}

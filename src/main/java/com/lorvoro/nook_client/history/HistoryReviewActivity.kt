package com.lorvoro.nook_client.history

import android.os.Bundle

import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.chatbot.ProvideScreenScale
import com.lorvoro.nook_client.ui.theme.NookclientTheme

/**
 * 历史回顾页面。
 */
class HistoryReviewActivity : BaseActivity() {

    /**
     * Scoped to this activity, so the same instance survives configuration changes.
     */
    private val viewModel: HistoryReviewViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @Composable
    override fun ComposeContent() {
        // Each new uiState triggers recomposition with fresh loading and item values.
        val uiState by viewModel.uiState.collectAsState()

        NookclientTheme {
            ProvideScreenScale {
                HistoryReviewScreen(
                    onBack = { finish() },
                    isLoading = uiState.isLoading,
                    items = uiState.items
                )
            }
        }
    }
}

/**
 * Uses no ViewModel, so it renders with an empty list and a no-op back action.
 */
@Composable
private fun HistoryReviewPreviewContent() {
    NookclientTheme {
        HistoryReviewScreen(onBack = {}, isLoading = false, items = emptyList())
    }
}

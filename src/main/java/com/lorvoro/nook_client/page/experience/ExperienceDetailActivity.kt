/*
 * Shows the detail screen for one experience case, opened through an ARouter route that carries a
 * Long id. The id is resolved once, from the intent extra or the route parameter. It is passed to
 * the view model's load on first composition and to retry when the user asks. Screen state flows
 * from the view model into ExperienceDetailScreen, and toast events are collected while the
 * content stays composed.
 */
package com.lorvoro.nook_client.page.experience

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.ui.theme.NookclientTheme

@Route(path = "/app/experience_detail")
class ExperienceDetailActivity : BaseActivity() {
    companion object {
        const val EXTRA_CASE_ID = "id"

        @JvmStatic
        fun start(context: Context, caseId: Long) {
            ARouter.getInstance()
                .build("/app/experience_detail")
                .withLong(EXTRA_CASE_ID, caseId)
                .navigation(context)
        }
    }

    private val viewModel: ExperienceDetailViewModel by viewModels()
    /**
     * Lazy so the intent is read only when first needed, and resolved once per activity instance.
     */
    private val caseId: Long by lazy { resolveCaseId() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }

    @Composable
    override fun ComposeContent() {
        NookclientTheme {
            val state by viewModel.screenState.collectAsState()
            // Keyed on caseId, so load runs on first composition and reruns only if the key
            // changes; an unresolved id reaches load as 0.
            LaunchedEffect(caseId) { viewModel.load(caseId) }
            LaunchedEffect(Unit) { viewModel.toastEvent.collect { ToastUtils.showShort(it) } }
            ExperienceDetailScreen(
                state = state,
                onBack = { finish() },
                onRetry = { viewModel.retry(caseId) }
            )
        }
    }

    // Prefers the intent extra and falls back to the route parameter
    private fun resolveCaseId(): Long {
        val intentId = intent.getLongExtra(EXTRA_CASE_ID, 0L)
        // 0 is the extra's default, so only a positive value counts as set; an extra of -5 falls
        // through to the route parameter.
        if (intentId > 0L) {
            return intentId
        }
        val pathId = getRouteParam<Number>("id")
        // A negative route id becomes 0, and a missing one also yields 0.
        return pathId?.toLong()?.coerceAtLeast(0L) ?: 0L
    }
}

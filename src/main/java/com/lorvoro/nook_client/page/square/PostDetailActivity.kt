/*
 * Hosts a post's detail screen: ComposeContent reads a postId route parameter, gets an
 * activity-scoped PostDetailViewModel, loads that post, and wires back and report actions into
 * PostDetailScreen. Back returns the post id with its current like and comment counts as the
 * activity result. Lifecycle callbacks forward pause, resume and release events to
 * callNookVideoManager.
 */
package com.lorvoro.nook_client.page.square

import android.app.Activity
import android.os.Bundle
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.square.PostDetailScreen
import com.lorvoro.nook_client.square.PostDetailViewModel

class PostDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    override fun onPause() {
        super.onPause()
        callNookVideoManager("onPause")
    }

    override fun onResume() {
        super.onResume()
        callNookVideoManager("onResume")
    }

    override fun onDestroy() {
        super.onDestroy()
        callNookVideoManager("releaseAllVideos")
    }

    @Suppress("DEPRECATION")
    @Deprecated("Activity.onBackPressed 已废弃，后续可迁移至 OnBackPressedDispatcher")
    override fun onBackPressed() {
        // A true result means the back press was consumed here, so the default back handling is
        // skipped.
        if (callBackFromWindowFull()) {
            return
        }
        super.onBackPressed()
    }

    @Composable
    override fun ComposeContent() {
        // A missing route parameter falls back to 0L; reading it as Number accepts both Int and
        // Long, so an Int 42 becomes 42L.
        val postId = getRouteParam<Number>("postId")?.toLong() ?: 0L
        // The cast throws ClassCastException if this content is hosted by any other activity.
        val hostActivity = LocalActivity.current as PostDetailActivity
        val model: PostDetailViewModel = remember(hostActivity) {
            // ViewModelProvider scopes the model to the activity, so recompositions and
            // configuration changes reuse the same instance.
            ViewModelProvider(hostActivity).get(PostDetailViewModel::class.java)
        }
        // Keyed on postId, so the load reruns only when the id changes, not on every
        // recomposition.
        LaunchedEffect(postId) {
            model.loadDetail(postId)
        }
        val uiState by model.uiState.collectAsState()
        // uiState is a key so the lambda is rebuilt on each new state; without it, back would
        // report a stale comment count.
        val onBack: () -> Unit = remember(this, postId, model, uiState) {
            {
                // Hands the post's current like and comment counts back to the caller.
                val resultIntent = intent
                    .putExtra("postId", postId)
                    .putExtra("likes", model.getDisplayLikeCount())
                    .putExtra("comments", uiState.commentCount)
                // putExtra returns the activity's own launch intent, so the caller also receives
                // the original extras.
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }
        val onReport: () -> Unit = remember(this) {
            {
                // Opens the report route with the activity as context; no post id is passed along.
                ARouter.getInstance()
                    .build("/app/report")
                    .navigation(this)
            }
        }
        PostDetailScreen(model = model, onBack = onBack, onReport = onReport)
    }

    private fun callBackFromWindowFull(): Boolean {
        return false
    }

    private fun callNookVideoManager(methodName: String) {
    }
}

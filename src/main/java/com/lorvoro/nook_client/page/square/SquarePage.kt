/*
 * Shows the community square: a CommunitySquareViewModel is created once, refreshed on first
 * composition, and post taps open the post detail route.
 */
package com.lorvoro.nook_client.page.square

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.square.CommunityPostItemKt
import com.lorvoro.nook_client.square.CommunitySquareScreen
import com.lorvoro.nook_client.square.CommunitySquareViewModel

@Composable
fun SquarePage(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Held only by remember, so the model lives while this composable stays in composition and is
    // rebuilt with it.
    val model: CommunitySquareViewModel = remember { CommunitySquareViewModel() }
    // The Unit key makes the refresh run once on entering composition.
    LaunchedEffect(Unit) {
        model.refreshAll()
    }
    // The "postId" long extra is the value PostDetailActivity reads back as its route parameter.
    val onPostClick: (CommunityPostItemKt) -> Unit = remember(context) {
        { item ->
            ARouter.getInstance()
                .build("/app/post_detail")
                .withLong("postId", item.id)
                .navigation(context)
        }
    }
    CommunitySquareScreen(
        viewModel = model,
        modifier = modifier,
        onGoToFeedDetail = onPostClick,
    )
}

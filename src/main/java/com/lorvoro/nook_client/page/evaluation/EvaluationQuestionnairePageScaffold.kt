/*
 * Builds the shared Compose layout for the evaluation question page and the result page. A
 * full-screen Box stacks, in draw order, a decorative image in the bottom-right corner, the
 * caller's content, a bottom column and, on the result page only, a black pill share button. The
 * content slot gets a bottom padding that equals the button's footprint plus the navigation bar
 * inset on the result page and 0 on the question page. The bottom column holds the optional
 * bottomBar and, on question pages only, a disclaimer.
 */
package com.lorvoro.nook_client.page.evaluation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 答题页 / 结果页统一骨架。
 *
 * @param content 内容槽；[bottomPadding] 结果页为胶囊可用高度，答题页为 0。
 */
@Composable
fun EvaluationQuestionnairePageScaffold(
    modifier: Modifier = Modifier,
    isResultPage: Boolean = false,
    onResultShareClick: () -> Unit = {},
    bottomBar: (@Composable () -> Unit)? = null,
    content: @Composable (bottomPadding: Dp) -> Unit
) {
    val actionButtonHeight = 52.dp
    val actionButtonBottomPadding = 5.dp
    // The navigation bar inset is read during composition, so the padding tracks the current
    // window insets.
    val systemBarsBottomPadding =
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Example: with a 24 dp navigation bar, 52 + 5 + 24 + 10 gives 91 dp of space that content
    // should leave free so its end is not hidden behind the button.
    val routerBottomPadding = if (isResultPage) {
        actionButtonHeight + actionButtonBottomPadding + systemBarsBottomPadding + 10.dp
    } else {
        0.dp
    }

    // Child order sets z-order: later children draw over earlier ones, so the button and the
    // bottom column sit above the content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ColorPalette.background)
    ) {
        // 右下角选项装饰图：只负责视觉装饰，不承载点击事件。
        Image(
            painter = painterResource(R.drawable.bg_option_right_bottom),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(end = 9.dp, bottom = 9.dp)
                .size(width = 160.dp, height = 250.dp),
            contentScale = ContentScale.Fit,
        )

        // 内容容器
        Box(
            modifier = Modifier
                .fillMaxSize()
                .align(Alignment.TopStart)
        ) {
            // The content fills the whole Box and is not padded here; it has to apply the passed
            // bottom padding itself.
            content(routerBottomPadding)
        }

        // 底部固定区：bottomBar 与免责声明（仅答题页）
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // bottomBar is shown on both page types whenever it is supplied, above the disclaimer.
            bottomBar?.invoke()

            // The disclaimer's height is not in the padding handed to content, which is 0 on
            // question pages.
            if (!isResultPage) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.eval_disclaimer_body),
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = ColorPalette.textPrimary_alpha60,
                        fontSize = 11.sp
                    ),
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 8.dp)
                )
            }
        }

        // 结果页主操作按钮：黑色胶囊 + 白字/白图标。
        if (isResultPage) {
            // The height and bottom gap reuse actionButtonHeight and actionButtonBottomPadding, so
            // the button stays in step with routerBottomPadding when either value changes.
            EvaluationBlackButton(
                text = stringResource(R.string.eval_save_and_share),
                iconResId = R.drawable.ic_share,
                onClick = onResultShareClick,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(bottom = actionButtonBottomPadding)
                    .width(238.dp)
                    .height(actionButtonHeight),
            )
        }
    }
}

/**
 * 黑色胶囊主按钮。
 *
 * 图标固定为分享图标，[iconResId] 未被使用。
 */
@Composable
private fun EvaluationBlackButton(
    text: String,
    iconResId: Int?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val evaluationBlack = Color(0xFF101010)
    // A 9999 dp corner radius is larger than half of any height this button gets, so the corners
    // clamp to a full pill.
    val pillShape = RoundedCornerShape(9999.dp)
    val shadowColor = Color(0xFF616161).copy(alpha = 0.2f)

    // Modifier order matters here. The caller's size comes first, so the 14 dp vertical padding
    // leaves 24 dp inside a 52 dp button. The shadow comes before the clip and uses clip = false,
    // so it draws outside the pill. The clip comes before the background and the click handler, so
    // the fill and the ripple stay inside the rounded shape.
    Row(
        modifier = modifier
            .shadow(
                elevation = 20.dp,
                shape = pillShape,
                clip = false,
                ambientColor = shadowColor,
                spotColor = shadowColor,
            )
            .clip(pillShape)
            .background(evaluationBlack)
            .clickable(onClick = onClick)
            .padding(horizontal = 56.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the label text next to the icon already describes the
        // action.
        Icon(
            painter = painterResource(R.drawable.ic_share),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            ),
            textAlign = TextAlign.Center,
        )
    }
}

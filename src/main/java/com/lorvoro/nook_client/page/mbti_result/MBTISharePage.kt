/*
 * Shows an MBTI result as a fixed-width share card over a dimmed full-screen backdrop, with a back
 * button and a save-to-album action. MBTIShareScreen creates one GraphicsLayer and hands it to
 * MBTIShareCard. The card records its own drawing into that layer and draws it on screen, so the
 * layer both displays the card and serves as the capture source. Tapping save launches a coroutine
 * that calls captureBitmap on that layer and passes any non-null Bitmap to onSaveBitmap. A custom
 * Layout centres the card and the button as one unit, with the button directly under the card.
 */
package com.lorvoro.nook_client.page.mbti_result

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel
import com.lorvoro.nook_client.qrcode.QRCodeUtils
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily
import kotlinx.coroutines.launch

/**
 * Full-screen share page; the caller owns navigation through onBackClick and persistence through
 * onSaveBitmap, and this composable only produces the Bitmap.
 */
@Composable
fun MBTIShareScreen(
    model: MBTIResultModel,
    onBackClick: () -> Unit,
    onSaveBitmap: (Bitmap) -> Unit,
    modifier: Modifier = Modifier
) {
    // Scope tied to this composition, needed because captureBitmap suspends; a capture still
    // running is cancelled if the page leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Remembered here rather than inside the card so the save button and the card refer to the
    // same layer instance; rememberGraphicsLayer releases it when the page leaves composition.
    val graphicsLayer = rememberGraphicsLayer()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.8f))
    ) {
        // Insets padding is applied to the inner column only, so the translucent black backdrop
        // still covers the system bar areas while the content avoids them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 顶部导航栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // 返回按钮
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .width(40.dp)
                        .height(40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A dedicated interaction source with an unbounded ripple lets the press
                    // effect spread beyond the 36dp hit box.
                    val interactionSource = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = ripple(bounded = false),
                                role = Role.Button,
                                onClick = onBackClick
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_arrow_left),
                            contentDescription = stringResource(R.string.common_back),
                            modifier = Modifier.size(16.dp),
                            tint = Color.White
                        )
                    }
                }

                // 标题
                Text(
                    text = stringResource(R.string.mbti_share_screen_title),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = pingFangScFontFamily,
                    maxLines = 1
                )
            }

            // 分享卡片展示
            Layout(
                content = {
                    MBTIShareCard(
                        model = model,
                        graphicsLayer = graphicsLayer,
                    )

                    // 保存到相册按钮
                    Row(
                        modifier = Modifier
                            .clickable(
                                onClick = {
                                    coroutineScope.launch {
                                        // Reads whatever the card last recorded into the layer, so
                                        // the saved image matches what is currently on screen.
                                        val bitmap = captureBitmap(graphicsLayer)
                                        // A null result means capture threw; the tap then has no
                                        // visible effect beyond the printed stack trace.
                                        if (bitmap != null) {
                                            onSaveBitmap(bitmap)
                                        }
                                    }
                                }
                            ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.icon_download),
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = Color.White
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = stringResource(R.string.mbti_share_save_to_album),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = pingFangScFontFamily
                        )
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                measurePolicy = remember {
                    // 卡片居中，保存按钮紧随其下
                    MeasurePolicy { measurables, constraints ->
                        val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
                        // Children are taken by position in the content lambda: index 0 is the
                        // card and index 1 is the save row, so reordering that lambda swaps their
                        // roles here.
                        val cardPlaceable = measurables[0].measure(childConstraints)
                        val buttonPlaceable = measurables[1].measure(childConstraints)
                        // The layout claims the full height and width granted by weight(1f) and
                        // fillMaxWidth, so the remaining space is shared out by hand below.
                        val layoutWidth = constraints.maxWidth
                        val layoutHeight = constraints.maxHeight
                        layout(layoutWidth, layoutHeight) {
                            // Card and button are centred together vertically. For example, with a
                            // height of 700px, a card of 560px and a button of 20px,
                            // (700-560-20)/2 = 60, so the card starts at 60 and the button at 620.
                            // coerceAtLeast keeps the card's top at 0 rather than letting it go
                            // negative when the pair is taller than the space.
                            val cardY = ((layoutHeight - cardPlaceable.height - buttonPlaceable.height) / 2)
                                .coerceAtLeast(0)
                            // Horizontal centring uses integer division. A 1080px layout with a
                            // 990px card gives x = 45.
                            cardPlaceable.placeRelative((layoutWidth - cardPlaceable.width) / 2, cardY)
                            buttonPlaceable.placeRelative(
                                (layoutWidth - buttonPlaceable.width) / 2,
                                cardY + cardPlaceable.height
                            )
                        }
                    }
                }
            )
        }
    }
}

/**
 * Converts the recorded layer into an ImageBitmap and then into its Android Bitmap. It then copies
 * that as an immutable ARGB_8888 bitmap, so the caller receives a software-config bitmap separate
 * from the layer's own backing. Any Throwable, including from the copy, is printed and turned into
 * null.
 */
internal suspend fun captureBitmap(graphicsLayer: GraphicsLayer): Bitmap? {
    return try {
        val imageBitmap = graphicsLayer.toImageBitmap()
        val androidBitmap = imageBitmap.asAndroidBitmap()
        androidBitmap.copy(Bitmap.Config.ARGB_8888, false)
    } catch (throwable: Throwable) {
        throwable.printStackTrace()
        null
    }
}

/**
 * The card is drawn at this fixed width whatever the screen size, so the captured image's pixel
 * width scales only with display density.
 */
internal val CARD_DESIGN_WIDTH = 330.dp

/**
 * Renders the share card and records it into graphicsLayer, which the caller later captures. It
 * shows the hero header, the personality stage sections, a hashtag and description beside a QR
 * code, and a disclaimer.
 */
@Composable
fun MBTIShareCard(
    model: MBTIResultModel,
    graphicsLayer: GraphicsLayer,
    modifier: Modifier = Modifier
) {
    // The QR bitmap is built at 240x240 pixels and rebuilt only when shareQRCodeUrl changes. A
    // null result falls through to the text placeholder below.
    val qrCodeBitmap = remember(model.shareQRCodeUrl) {
        QRCodeUtils.createQRCode(model.shareQRCodeUrl, 240, 240, 0)
    }

    Box(
        modifier = modifier
            .width(CARD_DESIGN_WIDTH)
            .wrapContentHeight()
            .drawWithContent {
                // drawWithContent comes before clip, background and padding in the chain, so the
                // recording includes the rounded white background and everything inside it. The
                // captured image therefore has transparent corners.
                graphicsLayer.record {
                    this@drawWithContent.drawContent()
                }
                // Inside record, drawContent draws only into the layer, so this call is what makes
                // the card visible on screen; without it the card would capture correctly but show
                // nothing.
                drawLayer(graphicsLayer)
            }
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White)
            .padding(14.dp)
    ) {
        // This sets the default spacing of 10dp, 12dp and 12dp between the main sections, in line
        // with the 330dp design.
        Column(modifier = Modifier.fillMaxWidth()) {
            // 分享卡是 330dp 固定设计图
            MBTIHeroCard(
                model = model,
                compact = true,
                showSubtitle = false,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(10.dp))

            // 性格分阶段信息板块
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each stage becomes one section block with its body capped at 4 lines. An empty
                // list renders no blocks, but the surrounding spacers and divider still appear.
                model.personalityStages.forEach { section ->
                    MBTISectionBlock(
                        section = section,
                        maxBodyLines = 4,
                        titleFontSize = 12.094.sp,
                        bodyFontSize = 12.094.sp,
                        titleBodySpacing = 6.91.dp,
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // 分割线
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0x0D000000))
            )

            Spacer(modifier = Modifier.height(12.dp))

            // 话题、简介与二维码
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The fixed 56dp height pins the hashtag to the top edge and the description to
                // the bottom edge. The weight gives this box all width left after the spacer and
                // the QR box.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A line height equal to the font size and disabled font padding put the
                    // hashtag's glyphs flush with the box top, lining them up with the top of the
                    // QR column.
                    Text(
                        text = model.shareHashtag,
                        modifier = Modifier.align(Alignment.TopStart),
                        style = TextStyle(
                            color = MBTIResultLayout.hashtagColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = pingFangScFontFamily,
                            lineHeight = 12.sp,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                    )
                    Text(
                        text = model.shareDescription,
                        modifier = Modifier.align(Alignment.BottomStart),
                        style = TextStyle(
                            color = MBTIResultLayout.primaryText,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = pingFangScFontFamily,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                    )
                }

                Spacer(modifier = Modifier.width(12.dp))

                // requiredSize keeps the QR slot at exactly 54dp even if the row's constraints
                // would shrink it. The 51dp image inside leaves a small margin.
                Box(
                    modifier = Modifier.requiredSize(54.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // When QR generation returns null, a muted "QR" label keeps the slot occupied
                    // so the row layout does not shift.
                    if (qrCodeBitmap != null) {
                        Image(
                            bitmap = qrCodeBitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.requiredSize(51.dp),
                        )
                    } else {
                        Text(
                            text = "QR",
                            color = MBTIResultLayout.mutedText,
                            fontSize = 10.sp,
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The disclaimer is centred across the full card width and cut at two lines, so its
            // text length cannot change the card's height beyond that.
            Text(
                text = stringResource(R.string.eval_disclaimer_body),
                modifier = Modifier.fillMaxWidth(),
                color = ColorPalette.black_alpha20,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal
                ),
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}

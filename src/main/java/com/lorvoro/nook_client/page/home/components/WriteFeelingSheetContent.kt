/*
 * A stateless body for a sheet where the user writes a feeling: a text field, a row of picked
 * image thumbnails, a gallery button and a send button. The caller owns all state. The text, the
 * image list and the canSubmit and submitting flags come in as parameters, and edits and clicks go
 * back out through the callbacks, so the view changes only when the caller recomposes it with new
 * values. Keyboard focus is requested once when the content enters composition, and again each
 * time focusTrigger changes to a positive value.
 */
package com.lorvoro.nook_client.page.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.rememberAsyncImagePainter

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.home.taskdetail.FeelingImageItem
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Thumbnail count at which the add tile in the image row is hidden; the bottom gallery button is
 * not gated by it.
 */
private const val WRITE_FEELING_MAX_IMAGES = 9

/**
 * Fixed header height; the title row sits between two 20dp spacers and is centered vertically by
 * Arrangement.Center.
 */
private val WRITE_FEELING_HEADER_HEIGHT = 62.dp
private val WRITE_FEELING_INPUT_HEIGHT = 120.dp
private val WRITE_FEELING_IMAGE_ROW_HEIGHT = 64.dp
private val WRITE_FEELING_BOTTOM_ROW_HEIGHT = 40.dp
private val WRITE_FEELING_CONTENT_BOTTOM_PADDING = 20.dp
private val WRITE_FEELING_SEND_BUTTON_SIZE = 34.dp
private val WRITE_FEELING_SEND_ICON_SIZE = 14.dp
private val WRITE_FEELING_GAP = 12.dp
/**
 * Matches the 20.sp lineHeight of the input text, so at font scale 1 the placeholder box covers
 * exactly the first text line.
 */
private val WRITE_FEELING_FIRST_LINE_HEIGHT = 20.dp
/**
 * Used as the text color of the input field, not of the header title.
 */
private val WRITE_FEELING_TITLE_COLOR = ColorPalette.textAlmostBlack111014
/**
 * Send button background whenever sending is not allowed or a submission is in progress.
 */
private val WRITE_FEELING_SEND_BG = ColorPalette.iconInactive

/**
 * Renders the sheet from hoisted state. focusTrigger is a counter the caller can change to pull
 * focus back into the field, for example after an image pick. A value of 0 means no extra request.
 */
@Composable
fun WriteFeelingSheetContent(
    comment: String,
    onCommentChange: (String) -> Unit,
    images: List<FeelingImageItem>,
    onRemoveImage: (String) -> Unit,
    onPickImageClick: () -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
    canSubmit: Boolean,
    submitting: Boolean,
    focusTrigger: Int = 0
) {
    // navigationBarsPadding comes before the bottom padding, so the 20dp gap is added above the
    // system navigation bar inset rather than overlapping it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .navigationBarsPadding()
            .padding(bottom = WRITE_FEELING_CONTENT_BOTTOM_PADDING),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        Column(
            Modifier
                .fillMaxWidth()
                .height(WRITE_FEELING_HEADER_HEIGHT),
            verticalArrangement = Arrangement.Center
        ) {
            Spacer(modifier = Modifier.height(20.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Equal-weight spacers on both sides push the title to the horizontal center of
                // the row.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.task_detail_feeling_btn_write),
                    style = TextStyle(
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight(500),
                        fontStyle = FontStyle.Normal,
                        textAlign = TextAlign.Center
                    )
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(20.dp))
        }

        // 编辑框：自动打开时弹出键盘
        val focusRequester = remember { FocusRequester() }
        // A Unit key runs this effect only once, when the sheet content first enters composition,
        // so the keyboard opens as the sheet appears.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
        // Restarts whenever focusTrigger changes. The guard skips the default 0, so only the
        // effect above focuses on first show. Moving from 0 to 1, or from 1 to 2, requests focus
        // again. A positive starting value requests focus here as well as above.
        LaunchedEffect(focusTrigger) {
            if (focusTrigger > 0) focusRequester.requestFocus()
        }
        // The field shows only the comment value it is given, so typed text appears only if
        // onCommentChange feeds the new string back into comment.
        BasicTextField(
            value = comment,
            onValueChange = onCommentChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(WRITE_FEELING_INPUT_HEIGHT)
                .focusRequester(focusRequester),
            textStyle = TextStyle(
                color = WRITE_FEELING_TITLE_COLOR,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontStyle = FontStyle.Normal,
                lineHeight = 20.sp
            ),
            cursorBrush = SolidColor(ColorPalette.theme),
            decorationBox = { inner ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The placeholder is drawn only while the caller's comment is empty and
                    // disappears on the first character.
                    if (comment.isEmpty()) {
                        // A box one text line tall with BottomStart alignment puts the placeholder
                        // where the first typed line would be.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(WRITE_FEELING_FIRST_LINE_HEIGHT)
                                .align(Alignment.TopStart),
                            contentAlignment = Alignment.BottomStart
                        ) {
                            Text(
                                text = stringResource(R.string.task_detail_feeling_input_placeholder),
                                style = TextStyle(
                                    color = ColorPalette.neutralBFBFBF,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontStyle = FontStyle.Normal,
                                    lineHeight = 20.sp
                                )
                            )
                        }
                    }
                    // inner() is emitted after the placeholder, so the cursor and text draw on top
                    // of it.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        inner()
                    }
                }
            }
        )

        Spacer(modifier = Modifier.height(WRITE_FEELING_GAP))

        // 图片区（有图片时显示）
        if (images.isNotEmpty()) {
            // The image area, including the gap after it, appears only when there is at least one
            // image. Without images, a single gap separates the field from the bottom row.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(WRITE_FEELING_IMAGE_ROW_HEIGHT),
                contentAlignment = Alignment.TopStart
            ) {
                // The row scrolls horizontally when thumbnails and the add tile exceed the sheet
                // width. Items are spaced 8dp apart and centered in the 64dp height, leaving 4dp
                // above and below each 56dp tile.
                LazyRow(
                    Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each thumbnail loads item.uri asynchronously through Coil and is cropped to
                    // fill the rounded 56dp square.
                    items(images) { item ->
                        Box(
                            Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.TopEnd
                        ) {
                            Image(
                                painter = rememberAsyncImagePainter(item.uri),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(56.dp)
                                    .clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop
                            )
                            // A translucent round remove badge in the thumbnail's top-end corner
                            // reports the item's id, not its uri, to onRemoveImage. indication =
                            // null removes the press ripple.
                            Box(
                                Modifier
                                    .size(20.dp)
                                    .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onRemoveImage(item.id) },
                                contentAlignment = Alignment.Center
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.ic_cancel),
                                    contentDescription = null,
                                    modifier = Modifier.size(10.dp),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                    }
                    // The add tile is appended after the thumbnails while the count is below the
                    // cap. With 8 images it shows; with 9 it is hidden. Because the whole row
                    // needs at least one image, this tile never appears when the list is empty.
                    if (images.size < WRITE_FEELING_MAX_IMAGES) {
                        item {
                            Box(
                                modifier = Modifier
                                    .size(56.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(ColorPalette.surfaceGrayF0F0F0)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) { onPickImageClick() },
                                contentAlignment = Alignment.Center
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.ic_add),
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(WRITE_FEELING_GAP))
        }

        // 底部：相册 + 发送（同一行左右）
        Row(
            Modifier
                .fillMaxWidth()
                .height(WRITE_FEELING_BOTTOM_ROW_HEIGHT),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The gallery button is always clickable, regardless of image count, canSubmit or
            // submitting.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onPickImageClick() },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_gallery),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    contentScale = ContentScale.Fit
                )
            }
            // Sending is enabled only when canSubmit is true and submitting is false. For example,
            // canSubmit true with submitting true gives the inactive background and no click
            // handler.
            val sendBg = if (canSubmit && !submitting) ColorPalette.theme else WRITE_FEELING_SEND_BG
            // shadow comes before clip so the elevation shadow draws outside the circle. The
            // clickable modifier is attached through then only in the enabled state, so a disabled
            // button has no click handling at all.
            Box(
                modifier = Modifier
                    .size(WRITE_FEELING_SEND_BUTTON_SIZE)
                    .shadow(elevation = 2.dp, shape = CircleShape)
                    .clip(CircleShape)
                    .background(sendBg)
                    .then(
                        if (canSubmit && !submitting)
                            Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onSubmit() }
                        else Modifier
                    ),
                contentAlignment = Alignment.Center
            ) {
                // While submitting, an 18dp white spinner replaces the send icon inside the 34dp
                // circle. The button is not clickable in this state.
                if (submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.ic_send),
                        contentDescription = null,
                        modifier = Modifier.size(WRITE_FEELING_SEND_ICON_SIZE),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

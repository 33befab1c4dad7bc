/*
 * Draws a row of suggestion cards and a tappable refresh label, all sized from a 414dp design
 * width. It also supplies a guard that decides whether a refresh tap actually starts a refresh.
 * The section keeps no state of its own: it lays out each card through NookSuggestionCard and
 * passes taps out through callbacks. rememberSuggestionRefreshGuard keeps serial, pending and
 * timestamp state across recompositions and returns a tap handler. Both that handler and a
 * coroutine watching the loading flag go through tryStart, which starts a refresh, marks one as
 * pending, or drops the tap.
 */
package com.lorvoro.nook_client.ui.components

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.max

/**
 * Width in dp that the fixed paddings, card widths and text sizes in the section were laid out
 * against; the available width is divided by it to get a scale factor.
 */
private const val NOOK_SUGGESTION_DESIGN_WIDTH_DP = 414f
/**
 * Minimum gap between two tap-started refreshes, compared against SystemClock.uptimeMillis
 * differences in tryStart.
 */
private const val SUGGESTION_REFRESH_THROTTLE_MS = 800L

/**
 * 首页建议卡区域：建议卡 + 刷新按钮。
 */
@Composable
fun NookSuggestionCardSection(
    cards: List<NookSuggestionCardUi>,
    refreshLabel: String,
    onCardClick: (NookSuggestionCardUi) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Scale is the width ratio with a floor of 0.65. For example, 360dp gives about 0.87, so
        // cards are about 102.6dp wide with 17.4dp side padding. A 200dp width gives 0.48, which
        // is raised to 0.65.
        val scale = max(maxWidth.value / NOOK_SUGGESTION_DESIGN_WIDTH_DP, 0.65f)
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // SpaceBetween pins the first and last cards to the padded edges and spreads any
            // others evenly between them, so the gaps grow or shrink with the width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = (20f * scale).dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Each card gets a scaled fixed width, and its height follows from the card's
                // aspect ratio. An empty list leaves the row empty but still shows the refresh
                // label.
                cards.forEach { card ->
                    NookSuggestionCard(
                        card = card,
                        modifier = Modifier.width((118f * scale).dp),
                        onClick = { onCardClick(card) }
                    )
                }
            }

            Spacer(modifier = Modifier.height((16f * scale).dp))

            // The refresh label has no ripple (indication is null) and calls onRefresh directly.
            // Callers can pass the guard returned by rememberSuggestionRefreshGuard as onRefresh.
            Text(
                text = refreshLabel,
                color = ColorPalette.textSecondaryMuted_alpha60,
                fontSize = (12f * scale).sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .height((24f * scale).dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onRefresh
                    )
            )
        }
    }
}

@Composable
private fun NookSuggestionCard(
    card: NookSuggestionCardUi,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The same shape is passed to shadow and clip, so the shadow outline and the clipped content
    // share the 20dp corners.
    val cardShape = RoundedCornerShape(20.dp)
    // The aspect ratio keeps the card's 118:146 design proportion at any width. The shadow is
    // applied before the clip, so the shadow is not cut off by the clip.
    Box(
        modifier = modifier
            .aspectRatio(118f / 146f)
            .shadow(
                elevation = 16.dp,
                shape = cardShape,
                ambientColor = Color(0x4D829AB2),
                spotColor = Color(0x4D829AB2)
            )
            .clip(cardShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The background stretches to fill the whole card (FillBounds), so its drawing distorts
        // rather than crops when the proportions differ.
        Image(
            painter = painterResource(id = R.drawable.bg_suggestion_card),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A blank icon string skips both the icon badge and its 8dp spacer, so the title moves
            // up to the 30dp top padding.
            if (card.icon.isNotBlank()) {
                Box(
                    modifier = Modifier.size(42.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.bg_suggestion_icon),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    Text(
                        text = card.icon,
                        fontSize = 24.sp
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

            Text(
                text = card.title,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                color = ColorPalette.textPrimary,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 16.sp,
                style = androidx.compose.ui.text.TextStyle(
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                modifier = Modifier.padding(horizontal = 21.dp)
            )
        }

        // A blank subtitle falls back to "ADVICE". The text is always uppercased and kept to one
        // unwrapped line at the bottom edge.
        Text(
            text = card.subtitle.ifBlank { "ADVICE" }.uppercase(),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            color = ColorPalette.textCaptionLightGray,
            maxLines = 1,
            softWrap = false,
            lineHeight = 12.sp,
            style = androidx.compose.ui.text.TextStyle(
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            ),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 8.dp)
        )
    }
}

/**
 * 点一次发一次请求，生成过程中再点不触发；生成结束后若仍有待处理点击，合并为再刷新一次。
 */
@Composable
fun rememberSuggestionRefreshGuard(
    loading: Boolean,
    onStartRefresh: () -> Unit,
    onShowInProgressToast: () -> Unit
): () -> Unit {
    // Counts every refresh that was started. It is incremented before use, so the first value
    // handed out is 1.
    val requestSerial = remember { mutableIntStateOf(0) }
    // Holds the serial of the refresh now running, or 0 when none is running. A nonzero value
    // counts as busy even if loading has not yet turned true.
    val inFlightSerial = remember { mutableIntStateOf(0) }
    // Set when a tap arrives while busy. Repeated busy taps collapse into this single flag, so at
    // most one trailing refresh follows.
    val pendingTrailing = remember { mutableStateOf(false) }
    // Uptime at which the last refresh started. It is checked only for taps, not for trailing
    // refreshes.
    val lastThrottleAt = remember { mutableLongStateOf(0L) }
    // The updated-state holders let the long-lived effect and the remembered lambda read the
    // latest loading value and callbacks without restarting or being recreated.
    val loadingState = rememberUpdatedState(loading)
    val onStartState = rememberUpdatedState(onStartRefresh)
    val onToastState = rememberUpdatedState(onShowInProgressToast)

    // Keyed on Unit, so the effect runs once for the composable's lifetime. snapshotFlow also
    // emits the first loading value; when that value is false and nothing is in flight or pending,
    // no branch runs.
    LaunchedEffect(Unit) {
        snapshotFlow { loadingState.value }
            .distinctUntilChanged()
            .collect { isLoading ->
                if (isLoading) {
                    // Only transitions to not-loading matter here; busy state while loading is
                    // already handled through inFlightSerial and the loading check in tryStart.
                    return@collect
                }
                // A refresh started by this guard has finished. The guard clears it, then replays
                // a pending tap once as a trailing refresh without a toast and without the
                // throttle.
                if (inFlightSerial.intValue != 0) {
                    inFlightSerial.intValue = 0
                    val hadPending = pendingTrailing.value
                    pendingTrailing.value = false
                    if (hadPending) {
                        run { tryStart(
                            loadingState,
                            onToastState,
                            onStartState,
                            inFlightSerial,
                            pendingTrailing,
                            lastThrottleAt,
                            requestSerial,
                            trailingRefresh = true,
                            showToastWhenBusy = false
                        ) }
                    }
                } else if (pendingTrailing.value) {
                    // Loading ended, but the refresh was not one this guard started
                    // (inFlightSerial was 0). A tap made during that load still gets its trailing
                    // refresh.
                    pendingTrailing.value = false
                    run { tryStart(
                        loadingState,
                        onToastState,
                        onStartState,
                        inFlightSerial,
                        pendingTrailing,
                        lastThrottleAt,
                        requestSerial,
                        trailingRefresh = true,
                        showToastWhenBusy = false
                    ) }
                }
            }
    }

    // The returned lambda is remembered once and reads state only through the holders, so its
    // identity stays stable across recompositions.
    return remember {
        {
            tryStart(
                loadingState,
                onToastState,
                onStartState,
                inFlightSerial,
                pendingTrailing,
                lastThrottleAt,
                requestSerial,
                trailingRefresh = false,
                showToastWhenBusy = true
            )
        }
    }
}

/**
 * Called from both the tap handler and the effect. The two flags tell a user tap (throttled, may
 * show a toast) apart from a trailing replay (neither).
 */
private fun tryStart(
    loadingState: androidx.compose.runtime.State<Boolean>,
    onToastState: androidx.compose.runtime.State<() -> Unit>,
    onStartState: androidx.compose.runtime.State<() -> Unit>,
    inFlightSerial: MutableIntState,
    pendingTrailing: MutableState<Boolean>,
    lastThrottleAt: MutableLongState,
    requestSerial: MutableIntState,
    trailingRefresh: Boolean,
    showToastWhenBusy: Boolean
) {
    val now = SystemClock.uptimeMillis()
    // Busy if this guard has a refresh in flight or the caller reports loading.
    val busy = inFlightSerial.intValue != 0 || loadingState.value
    if (!busy) {
        // The throttle drops a tap without a toast and without marking it pending. For example,
        // with a last start at 10000 and now at 10500, the gap of 500 is under 800, so nothing
        // happens.
        if (!trailingRefresh && showToastWhenBusy &&
            now - lastThrottleAt.longValue < SUGGESTION_REFRESH_THROTTLE_MS
        ) {
            return
        }
        // The start time is recorded and the serial is advanced before the callback runs. That
        // way, if the callback sets loading synchronously, the guard already sees itself as busy.
        lastThrottleAt.longValue = now
        requestSerial.intValue += 1
        inFlightSerial.intValue = requestSerial.intValue
        onStartState.value.invoke()
    } else {
        // Only user taps show the in-progress toast; trailing replays stay silent.
        if (showToastWhenBusy) {
            onToastState.value.invoke()
        }
        // Marked pending even when a toast is shown. The effect replays it once loading returns to
        // false.
        pendingTrailing.value = true
    }
}

/*
 * Draws a voice-input waveform as twelve rounded white bars inside a translucent pill, animated
 * from an incoming audio level. A frame loop started by LaunchedEffect reads the latest level
 * through rememberUpdatedState and smooths it with a fast rise and a slow fall. It also advances a
 * shared phase and updates per-bar activations, then publishes bar heights in dp through
 * barHeightsState. While volume stays above the threshold, activations grow fastest at the centre.
 * When volume drops, a fade front spreads outward from the centre and decays them. The bar Canvas
 * reads the published heights and converts dp to px using scale and screen density.
 */
package com.lorvoro.nook_client.chatbot.voice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.sin

/**
 * 음성 입력 파형 시각화.
 *
 * center-edge activation 과 smooth gradient 로 음성 톤이 자연스럽게 전파되도록 Compose Canvas 로 그린다.
 */

// pill 사이즈
private const val CONTAINER_WIDTH_DP = 196f
private const val CONTAINER_HEIGHT_DP = 52f
private const val BAR_COUNT = 12
private const val BAR_WIDTH_DP = 4f
private const val BAR_CORNER_DP = 2f
private const val BAR_MIN_HEIGHT_DP = 4f
/**
 * Heights are in dp before scaling; the minimum is the resting height of an inactive bar.
 */
private const val BAR_MAX_HEIGHT_DP = 17f

// Canvas 자체 가로 여백 — 첫/마지막 바가 컨테이너 가장자리에 붙지 않도록 안쪽으로 내린다.
// 계산식: content = 2*pad + BAR_COUNT*W + (BAR_COUNT-1)*spacing
private const val CONTAINER_PADDING_H_DP = 24f

// 알고리즘 튜닝
private const val VOLUME_THRESHOLD = 0.050f
private const val VOLUME_MULTIPLIER = 10.0f      // 0~0.1 수준의 입력 레벨을 0~1 로 증폭
/**
 * Each update closes 70% of the gap when the level rises but only 5% when it falls: from 0 toward
 * 1 the level jumps to 0.7, while from 1 toward 0 it only drops to 0.95.
 */
private const val SMOOTH_UP_WEIGHT = 0.7f
private const val SMOOTH_DOWN_WEIGHT = 0.05f
/**
 * Per-update activation gain shrinks with distance from centre: bars 5 and 6 (distance
 * 0.5/5.5≈0.091) gain about 0.091 and reach 1 in about 11 updates, while edge bars get the 0.02
 * floor and need 50.
 */
private const val CENTER_ACTIVATION_SPEED = 0.1f
private const val MIN_ACTIVATION_SPEED = 0.02f
private const val PHASE_STEP = 0.22f
private const val WAVE_SPREAD = 2.5f
private const val WAVE_BASE = 0.3f
private const val FADE_DECAY_RATE = 0.08f
private const val FADE_WAVE_FRONT_WIDTH = 0.5f
/**
 * One sixtieth of a second; updates are accepted once at least three quarters of it, 12.5 ms, has
 * passed.
 */
private const val FRAME_INTERVAL_NS = 16_666_667L

@Composable
fun VoiceWaveform(
    audioLevel: Float,
    scale: Float = 1f,
    alpha: Float = 1f,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val currentAudioLevel = rememberUpdatedState(audioLevel)

    // 알고리즘 상태 (remember, recomposition 에 걸리지 않음)
    val smoothedLevel = remember { mutableFloatStateOf(0f) }
    val isFading = remember { mutableStateOf(false) }
    val fadeElapsed = remember { mutableFloatStateOf(0f) }
    val phase = remember { mutableFloatStateOf(0f) }
    // Activation per bar in 0..1, mutated in place by the loop and never observed by Compose
    // directly.
    val activations = remember { FloatArray(BAR_COUNT) }

    // 매 프레임 12개 바의 (dp) 높이를 State<List<Float>> 로 전달.
    // 재구성은 이 값을 바 Canvas 에서 소비할 때만 일어난다.
    val barHeightsState = remember { mutableStateOf<List<Float>>(List(BAR_COUNT) { BAR_MIN_HEIGHT_DP }) }

    // 60fps 루프. withFrameNanos 가 Choreographer 에 묶여 디스플레이 동기화된다.
    LaunchedEffect(Unit) {
        // The first frame only records its timestamp, so the first real update has a valid
        // previous time.
        var lastFrameNanos = 0L
        // The loop ends only when the effect is cancelled, as the composable leaves composition.
        while (true) {
            withFrameNanos { frameTime ->
                if (lastFrameNanos == 0L) {
                    lastFrameNanos = frameTime
                    return@withFrameNanos
                }
                // Updates run about once per 16.67 ms (a quarter-interval tolerance absorbs vsync
                // jitter), so on a 120 Hz display every other frame is skipped and the phase and
                // decay steps keep the same speed.
                if (frameTime - lastFrameNanos < FRAME_INTERVAL_NS * 3 / 4) return@withFrameNanos
                lastFrameNanos = frameTime

                // The multiplier saturates at input 0.1; for example, audioLevel 0.03 gives
                // amplitude 0.3.
                val rawAmplitude = (currentAudioLevel.value * VOLUME_MULTIPLIER).coerceIn(0f, 1f)
                val prevSmoothed = smoothedLevel.floatValue
                val delta = if (rawAmplitude > prevSmoothed) {
                    (rawAmplitude - prevSmoothed) * SMOOTH_UP_WEIGHT
                } else {
                    (rawAmplitude - prevSmoothed) * SMOOTH_DOWN_WEIGHT
                }
                smoothedLevel.floatValue = prevSmoothed + delta

                val levelVal = smoothedLevel.floatValue
                // The threshold applies to the smoothed value, so the raw audioLevel must settle
                // above 0.005.
                val hasVolume = levelVal > VOLUME_THRESHOLD

                // Fading starts only if some bar is still active, and returning volume cancels it
                // without resetting activations, so bars grow again from where they are.
                if (!hasVolume && !isFading.value && activations.any { it > 0.01f }) {
                    isFading.value = true
                    fadeElapsed.floatValue = 0f
                }
                if (hasVolume && isFading.value) {
                    isFading.value = false
                }

                phase.floatValue += PHASE_STEP

                // distToCenter then ranges from about 0.091 for the two middle bars to 1 for the
                // two edge bars.
                val center = (BAR_COUNT - 1) / 2f // 5.5
                val nextHeights = FloatArray(BAR_COUNT) { BAR_MIN_HEIGHT_DP }

                if (isFading.value) {
                    // The front advances 0.22 per update. Bars behind it lose 0.08 per update, and
                    // bars up to 0.5 ahead lose part of that. At fade 0.22, bar 3 (distance
                    // ≈0.455) gets gate ≈0.53 and loses ≈0.042, while bar 0 (distance 1) loses
                    // nothing yet.
                    fadeElapsed.floatValue += PHASE_STEP
                    val fade = fadeElapsed.floatValue
                    for (i in 0 until BAR_COUNT) {
                        val distToCenter = abs(i - center) / center
                        val distFromWave = distToCenter - fade
                        val waveGate = if (distFromWave <= 0f) 1f
                        else (1f - (distFromWave / FADE_WAVE_FRONT_WIDTH)).coerceIn(0f, 1f)
                        val decay = FADE_DECAY_RATE * waveGate
                        activations[i] = (activations[i] - decay).coerceAtLeast(0f)

                        // Bars below 0.01 keep the minimum height from nextHeights.
                        if (activations[i] > 0.01f) {
                            // wave stays within 0.3..1.0; subtracting distance from the phase
                            // makes the crests travel outward as the phase grows.
                            val wave = WAVE_BASE + ((sin(phase.floatValue - distToCenter * WAVE_SPREAD) + 1f) / 2f) * 0.7f
                            // With activation 1 and a wave of 1, this peaks at 0.5·13+4 = 10.5 dp.
                            val finalHeight = activations[i] * FADE_WAVE_FRONT_WIDTH *
                                activations[i] * 13f * wave + BAR_MIN_HEIGHT_DP
                            nextHeights[i] = finalHeight
                        }
                    }
                    // After fading ends with no volume, neither branch runs and every bar rests at
                    // the minimum height.
                    if (activations.all { it < 0.01f }) {
                        isFading.value = false
                    }
                } else if (hasVolume) {
                    for (i in 0 until BAR_COUNT) {
                        val distToCenter = abs(i - center) / center
                        val activationSpeed = maxOf(MIN_ACTIVATION_SPEED, CENTER_ACTIVATION_SPEED * (1f - distToCenter))
                        activations[i] = minOf(1f, activations[i] + activationSpeed)

                        val wave = WAVE_BASE + ((sin(phase.floatValue - distToCenter * WAVE_SPREAD) + 1f) / 2f) * 0.7f
                        // The larger of the smoothed level and half the activation scales the bar,
                        // so the peak is 1·13·1·1+4 = 17 dp, equal to BAR_MAX_HEIGHT_DP.
                        val finalHeight = (if (levelVal > activations[i] * FADE_WAVE_FRONT_WIDTH) levelVal else activations[i] * FADE_WAVE_FRONT_WIDTH) *
                            13f * activations[i] * wave + BAR_MIN_HEIGHT_DP
                        nextHeights[i] = finalHeight
                    }
                }

                // Copying into a List gives the bar Canvas a snapshot that the next update's
                // FloatArray cannot change.
                barHeightsState.value = nextHeights.toList()
            }
        }
    }

    // 정적 pill 컨테이너 (배경 + 라운드). 바 레이아웃 계산은 Canvas 내부에서 dp 를 px 로 변환하며 수행한다.
    Box(
        modifier = modifier
            .width((CONTAINER_WIDTH_DP * scale).dp)
            .height((CONTAINER_HEIGHT_DP * scale).dp)
            .clip(RoundedCornerShape((26f * scale).dp))
            .graphicsLayer { this.alpha = alpha },
        contentAlignment = Alignment.Center
    ) {
        // Translucent background, shaped by the Box's pill clip.
        Canvas(modifier = Modifier.matchParentSize()) {
            drawRect(color = Color.Black.copy(alpha = 0.1f))
        }
        // 바 전용 Canvas. barHeightsState.value 를 읽으므로 매 프레임 recomposition (무시 가능한 수준).
        // Canvas 에는 컨테이너와 같은 고정 사이즈를 지정한다.
        val heights = barHeightsState.value
        Canvas(
            modifier = Modifier
                .width((CONTAINER_WIDTH_DP * scale).dp)
                .height((CONTAINER_HEIGHT_DP * scale).dp)
        ) {
            // At scale 1 on a 196 dp width: content 148 dp, bars 48 dp, spacing 100/11 ≈ 9.09 dp.
            val padPx = CONTAINER_PADDING_H_DP * scale * density.density
            val barWPx = BAR_WIDTH_DP * scale * density.density
            val barRadPx = scale * BAR_CORNER_DP * density.density
            val contentWidthPx = size.width - (padPx * 2)
            val spacingPx = (contentWidthPx - (BAR_COUNT * barWPx)) / (BAR_COUNT - 1)
            val centerY = size.height / 2f

            for (i in 0 until BAR_COUNT) {
                val xOffset = padPx + i * (barWPx + spacingPx)
                val hPx = heights[i] * scale * density.density
                // Each bar is centred vertically, so it grows both up and down.
                val yOffset = centerY - hPx / 2f
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(xOffset, yOffset),
                    size = Size(barWPx, hPx),
                    cornerRadius = CornerRadius(barRadPx, barRadPx),
                )
            }
        }
    }
}

/*
 * Maps a press into voice-input callbacks: lifting within 300 ms is a tap, holding longer fires
 * the long-press callback, and lifting after that gives either a release or a cancel. Each gesture
 * is one pass of an endless loop, where a timer coroutine sets a flag that the event loop reads
 * when the finger lifts. After the long press, vertical movement decides whether the finger is in
 * the cancel zone.
 */
package com.lorvoro.nook_client.chatbot.voice

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

private const val LONG_PRESS_TIMEOUT_MS = 300L
private const val CANCEL_DRAG_THRESHOLD_PX = 150f

/**
 * 音声入力ジェスチャ Modifier。
 *
 * 短押し(長押し判定前の release) → [onTap]
 * 長押し中の release → [onRelease]、キャンセルゾーンで release → [onCancel]
 *
 * キャンセルゾーン判定は「最大到達 Y 座標との差」で相対比較する:
 * 指が最大到達位置から CANCEL_DRAG_THRESHOLD_PX より上に移動したらゾーン入り、戻したら抜け。
 * [onDragStateChange] でゾーン状態の遷移を通知する。
 */
fun Modifier.voiceGestureInput(
    onTap: (() -> Unit)? = null,
    onLongPress: (() -> Unit)?,
    onRelease: (() -> Unit)?,
    onCancel: (() -> Unit)?,
    onDragStateChange: ((Boolean) -> Unit)?,
): Modifier = pointerInput(onTap, onLongPress, onRelease, onCancel, onDragStateChange) {
    coroutineScope {
        while (true) {
            var longPressTriggered = false
            var inCancelZone = false
            awaitPointerEventScope {
                val down = awaitFirstDown(requireUnconsumed = false)
                // 最大で到達した Y 座標を追跡 (下方向に移動した最大位置)
                var maxY = down.position.y
                var latestY = down.position.y
                // Runs beside the event loop; if the finger lifts before the timeout, the job is
                // cancelled and the flag stays false.
                val longPressJob = launch {
                    delay(LONG_PRESS_TIMEOUT_MS)
                    longPressTriggered = true
                    onLongPress?.invoke()
                }
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull() ?: break
                    if (change.changedToUp()) {
                        change.consume()
                        if (!longPressTriggered) {
                            // 短押し → tap に降格
                            longPressJob.cancel()
                            onTap?.invoke()
                        } else if (inCancelZone) {
                            onCancel?.invoke()
                        } else {
                            onRelease?.invoke()
                        }
                        break
                    }
                    // ドラッグ中のキャンセルゾーン判定 (相対比較)
                    if (longPressTriggered) {
                        val currentY = change.position.y
                        // 前回位置から大きく飛んだ場合は基準位置をリセット
                        if (abs(currentY - latestY) > 100f) maxY = currentY
                        // 上方向に戻った場合は maxY を更新しない
                        if (currentY > maxY) maxY = currentY
                        // 最大到達位置から戻した距離が閾値を超えたらキャンセルゾーン
                        val dragBack = maxY - currentY
                        // Y grows downward, so dragBack is how far the finger has risen from its
                        // lowest point; for example, maxY 520 and currentY 360 give 160, which is
                        // past 150, so the zone is entered.
                        val newCancelZone = dragBack > CANCEL_DRAG_THRESHOLD_PX
                        // Only transitions are reported, so the callback fires once on entering
                        // the zone and once on leaving it, not on every move.
                        if (newCancelZone != inCancelZone) {
                            inCancelZone = newCancelZone
                            onDragStateChange?.invoke(inCancelZone)
                        }
                        latestY = currentY
                    }
                    // Every change that is not a lift is consumed, so other pointer handlers see
                    // this gesture as handled.
                    change.consume()
                }
            }
        }
    }
}

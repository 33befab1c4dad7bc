/*
 * Turns tap gestures into capture commands: a tap takes a photo, a long press starts recording,
 * and lifting the finger after that long press stops it. The shared isRecording state links the
 * three handlers, because each one reads or writes the flag that the others depend on.
 */
package com.lorvoro.nook_client.photo.page

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class RecordingPointerHandler(private val onStartRecording: () -> Unit, private val isRecording: MutableState<Boolean>, private val onStopRecording: () -> Unit, private val onTakePhoto: () -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = {
                isRecording.value = true
                onStartRecording()
            },
            onPress = {
                awaitRelease()
                if (isRecording.value) {
                    // onPress runs for every press, so after the release it stops a recording only
                    // if the flag is set, which the long-press handler does.
                    isRecording.value = false
                    onStopRecording()
                }
            },
            onTap = {
                if (!isRecording.value) {
                    // Skips the photo whenever the shared flag shows that a recording is active.
                    onTakePhoto()
                }
            }
        )
    }
}

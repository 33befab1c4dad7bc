/*
 * Shows a short centred message over the screen and asks the host to hide it after two seconds,
 * with the timer tied to the text.
 */
package com.lorvoro.nook_client.chatbot.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * 语音输入的轻提示：居中显示 [text]，2 秒后调用 [onDismiss]。新的文字会重新计时。
 */
@Composable
fun VoiceToast(text: String, onDismiss: () -> Unit) {
    // The effect is keyed on the text. A new text cancels the running wait and starts a fresh two
    // seconds, while the same text does not restart it. Leaving composition cancels the wait
    // without calling onDismiss.
    LaunchedEffect(text) {
        delay(2_000)
        onDismiss()
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier
                .background(Color(0xCC000000), RoundedCornerShape(12.dp))
                .padding(horizontal = 20.dp, vertical = 12.dp)
        )
    }
}

/*
 * Holds the top bar's back arrow as one stored composable lambda: a 24 dp ic_arrow_back tinted
 * with the primary text color, which ChatbotActivity invokes inside its back IconButton.
 */
package com.lorvoro.nook_client.chatbot

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

internal object ComposableSingletonsChatbotActivity {
  // Back navigation icon
  val backIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_back),
        contentDescription = "Back",
        modifier = Modifier.size(24.dp),
        tint = ColorPalette.textPrimary
    )
  }
}

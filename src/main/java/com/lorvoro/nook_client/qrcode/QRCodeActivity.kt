/*
 * Shows the signed-in user's Nook number as a QR code. The number is read from UserSessionManager
 * once and passed to QRCodeUtils.createQRCode, and the screen then shows either the bitmap with
 * the number under it or a sign-in hint when no bitmap comes back.
 */
package com.lorvoro.nook_client.qrcode

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.ui.components.MineFlowTitleBar
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 我的二维码：把当前用户的 Nook 号画成二维码，供他人扫码识别。
 */
class QRCodeActivity : BaseActivity() {

    @Composable
    override fun ComposeContent() {
        // orEmpty turns a missing number into "", which createQRCode rejects as blank, so a
        // signed-out user gets the hint branch.
        val nookNumber = remember { UserSessionManager.getNookNumber(this).orEmpty() }
        // Keyed on the number, so the 600 x 600 pixel bitmap is encoded once and reused across
        // recompositions; it is then scaled down into a 240dp box.
        val qr = remember(nookNumber) { QRCodeUtils.createQRCode(nookNumber, 600, 600) }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ColorPalette.background)
                .statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            MineFlowTitleBar(title = "我的二维码", onBack = { finish() })
            Spacer(modifier = Modifier.height(48.dp))
            // A null bitmap also covers an encoding failure, and that case shows the same sign-in
            // hint.
            if (qr != null) {
                Image(bitmap = qr.asImageBitmap(), contentDescription = "我的二维码", modifier = Modifier.size(240.dp))
                Spacer(modifier = Modifier.height(16.dp))
                Text(text = "Nook 号：$nookNumber", fontSize = 16.sp, color = ColorPalette.textPrimary)
            } else {
                Text(text = "登录后可查看你的二维码", fontSize = 16.sp, color = ColorPalette.textPrimary)
            }
        }
    }
}

/*
 * Provides one composable lambda that draws the back icon with a localized description, kept as a
 * val on a singleton object so it is created once.
 */
package com.lorvoro.nook_client.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lorvoro.nook_client.R

object ComposableSingletonsVerifyIdentityActivityKt {
    /**
     * The icon is fixed at 40.dp square. Its description comes from resources, which gives
     * accessibility services a label to read.
     */
    internal val `lambda$-1241710705`: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.icon_common_back),
            contentDescription = stringResource(R.string.common_back),
            modifier = Modifier.size(40.dp),
        )
    }
}

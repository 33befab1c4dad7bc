/*
 * Two parameterless composables: a 20 dp share icon drawn from a drawable resource without an
 * accessibility description, and a demo that renders MBTIResultScreen with stub model data and
 * every callback left as a no-op.
 */
package com.lorvoro.nook_client.page.mbti_result

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel

@Composable
fun MBTIResultShareIcon() {
    Image(painter = painterResource(id = R.drawable.icon_mbti_share), contentDescription = null, modifier = Modifier.size(20.dp))
}

@Composable
fun MBTIResultScreenDemo() {
    val model = MBTIResultModel.stub()

    MBTIResultScreen(
        model = model, onBackClick = {}, onRetakeClick = {}, onSaveAndShareClick = {}, onFavoriteToggleClick = {}
    )
}

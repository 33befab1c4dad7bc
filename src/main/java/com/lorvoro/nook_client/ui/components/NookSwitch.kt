/*
 * Exposes NookSwitchView to Compose as a controlled switch whose state comes only from the
 * caller's checked value. The factory builds the view and its tap listener once. Update pushes
 * enabled and checked on each recomposition, and it animates only when the view disagrees with
 * checked.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun NookSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Lets the listener set up once in factory call the newest lambda.
    val onCheckedChangeState = rememberUpdatedState(onCheckedChange)

    AndroidView(
        modifier = modifier,
        factory = { context ->
            NookSwitchView(context).apply {
                setOnCheckedChangeListener { view, isChecked ->
                    // The tap only asks: the view goes back until the caller's checked says otherwise.
                    view.setCheckedFromExternal(!isChecked, animate = false)
                    onCheckedChangeState.value(isChecked)
                }
            }
        },
        update = { view ->
            view.isEnabled = enabled
            if (view.isChecked() != checked) {
                view.setCheckedFromExternal(checked, animate = true)
            }
        }
    )
}

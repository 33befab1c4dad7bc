/*
 * Builds three fixed composable lambdas for the login screen, so callers can pass the same
 * instances as slots: a phone-number placeholder, a clear icon and a help-button label.
 */
package com.lorvoro.nook_client.login.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

internal object ComposableSingletonsLoginComponents {

    /**
     * Start-aligned text in the auxiliary color, fit for an input field's placeholder slot.
     */
    internal val placeholderLambda: @Composable () -> Unit =
        { Text(text = stringResource(id = R.string.login_placeholder_phone), color = ColorPalette.textAuxiliary, fontSize = 16.sp, textAlign = TextAlign.Start) }

    /**
     * Fills whatever space it is given, so the caller's modifier sets the icon's size.
     */
    internal val clearIconLambda: @Composable () -> Unit =
        { Icon(painter = painterResource(R.drawable.icon_input_clear), contentDescription = stringResource(R.string.login_clear_content_description), modifier = Modifier.fillMaxSize(), tint = ColorPalette.textAuxiliary) }

    /**
     * Has a RowScope receiver, so it fits a slot such as a button's content row.
     */
    internal val helpButtonLambda: @Composable RowScope.() -> Unit =
        { Text(text = stringResource(id = R.string.login_button_help), color = ColorPalette.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium) }
}

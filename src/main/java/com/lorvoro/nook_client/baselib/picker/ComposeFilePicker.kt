/*
 * Builds a composable file picker. It registers a single-select or multi-select content launcher
 * according to the mode and returns a function that opens it with a media type's MIME filter,
 * delivering the chosen URIs to onResult.
 */
package com.lorvoro.nook_client.baselib.picker

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun filePickerLauncher(
    mode: PickerMode = PickerMode.Single,
    onResult: (List<Uri>) -> Unit
): (PickerMediaType) -> Unit {

    return if (mode == PickerMode.Single) {
        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri -> onResult(listOfNotNull(uri)) }
        remember(launcher) { { type -> launcher.launch(type.mimeType) } }

    } else {
        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.GetMultipleContents()
        ) { uris -> onResult(uris) }
        remember(launcher) { { type -> launcher.launch(type.mimeType) } }
    }
}

/*
 * Selects whether filePickerLauncher lets the user pick one file or several.
 */
package com.lorvoro.nook_client.baselib.picker

enum class PickerMode {
    Single,
    Multiple,
}

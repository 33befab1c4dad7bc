/*
 * Describes the MIME filter handed to the picker: fixed wildcards for common kinds, a type looked
 * up from a file extension, or a caller-supplied string.
 */
package com.lorvoro.nook_client.baselib.picker

import android.webkit.MimeTypeMap

sealed class PickerMediaType(val mimeType: String) {
    object Image : PickerMediaType("image/*")
    object Video : PickerMediaType("video/*")
    object Audio : PickerMediaType("audio/*")
    object All : PickerMediaType("*/*")
    class Extension(extension: String) : PickerMediaType(mimeTypeFor(extension)) {
        private companion object {
            fun mimeTypeFor(extension: String): String {
                return MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(
                        extension.trim().replace(".", "").lowercase()
                    ) ?: "*/*"
            }
        }
    }
    class Custom(mimeType: String) : PickerMediaType(mimeType)
}

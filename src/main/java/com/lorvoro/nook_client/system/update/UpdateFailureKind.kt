/*
 * Tells whether a failed update broke during the download or during the install.
 */
package com.lorvoro.nook_client.system.update

enum class UpdateFailureKind {
    Download,
    Install,
}

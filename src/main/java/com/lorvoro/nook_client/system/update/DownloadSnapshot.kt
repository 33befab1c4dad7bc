package com.lorvoro.nook_client.system.update

/**
 * Read by InAppUpdateManager while it polls a download. Two snapshots are equal only when both status and progress match.
 */
internal data class DownloadSnapshot(
    val status: Int,
    val progress: Int,
)

package com.lorvoro.nook_client.system.update

/**
 * Visible only in this file. Two snapshots are equal only when both status and progress match.
 */
private data class DownloadSnapshot(
    val status: Int,
    val progress: Int,
)

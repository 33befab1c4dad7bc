/*
 * Holds the title and description string resource ids for one reason.
 */
package com.lorvoro.nook_client.report.data

data class ReportReasonItem(
    val titleRes: Int,
    val descriptionRes: Int
)

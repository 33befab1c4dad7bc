/*
 * Groups reason items under one heading string resource.
 */
package com.lorvoro.nook_client.report.data

data class ReportReasonGroup(
    val groupTitleRes: Int,
    val items: List<ReportReasonItem>
)

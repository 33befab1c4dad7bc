/*
 * Provides a fixed, app-wide catalogue of report reasons as string resource ids, so the text is
 * looked up from the app's resources when shown. It has two groups: infringement with two items
 * and content risk with eight. Being an object, it is built once on first use and shared by every
 * caller.
 */
package com.lorvoro.nook_client.report.data

import com.lorvoro.nook_client.R

object ReportReasons {

    /**
     * Each item has unique resource ids. Because ReportReasonItem is a data class and compares by
     * those ids, no two entries are equal, so items can be told apart by equality.
     */
    val groups: List<ReportReasonGroup> = listOf(
        ReportReasonGroup(
            R.string.report_group_infringement,
            listOf(
                ReportReasonItem(
                    R.string.report_reason_portrait_ip_title,
                    R.string.report_reason_portrait_ip_desc
                ),
                ReportReasonItem(
                    R.string.report_reason_plagiarism_title,
                    R.string.report_reason_plagiarism_desc
                )
            )
        ),
        ReportReasonGroup(
            R.string.report_group_content_risk,
            listOf(
                ReportReasonItem(
                    R.string.report_reason_pornographic_title,
                    R.string.report_reason_pornographic_desc
                ),
                ReportReasonItem(
                    R.string.report_reason_illegal_title,
                    R.string.report_reason_illegal_desc
                ),
                ReportReasonItem(
                    R.string.report_reason_political_title,
                    R.string.report_reason_political_desc
                ),
                ReportReasonItem(
                    R.string.report_reason_false_marketing_title,
                    R.string.report_reason_false_marketing_desc
                ),
                ReportReasonItem(
                    R.string.report_reason_false_info_title,
                    R.string.report_reason_false_info_desc
                ),
                ReportReasonItem(
                    R.string.report_reason_cyberbullying_title,
                    R.string.report_reason_cyberbullying_desc
                ),
                ReportReasonItem(
                    R.string.report_reason_personal_safety_title,
                    R.string.report_reason_personal_safety_desc
                ),
                ReportReasonItem(
                    R.string.report_reason_minor_title,
                    R.string.report_reason_minor_desc
                )
            )
        )
    )
}

/*
 * Pairs a nullable label with a nullable percent; nothing here limits percent's range.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class SmtiProgressBarDto(
    val label: String?  = null,
    val percent: Int?   = null
)

/*
 * Holds one answer option; every property is nullable and defaults to null, so absent fields stay
 * null.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class RawOption(
    val label: String?      = null,
    val value: String?      = null,
    val text: String?       = null,
    val score_value: Double? = null,
    val score: Double?      = null,
    val map_type: String?   = null,
    val map: String?        = null,
    val attribute: String?  = null
)

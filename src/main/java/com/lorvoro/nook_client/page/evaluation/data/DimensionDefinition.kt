/*
 * Holds a named dimension with optional question IDs and a reverse flag.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class DimensionDefinition(
    val name: String,
    val q_ids: List<Int>? = null,
    val is_reverse: Boolean? = null
)

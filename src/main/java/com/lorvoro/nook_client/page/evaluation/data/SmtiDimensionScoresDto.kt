/*
 * Holds four nullable integer scores, each defaulting to null.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class SmtiDimensionScoresDto(
    val dom: Int?   = null,
    val sub: Int?   = null,
    val brat: Int?  = null,
    val sw: Int?    = null
)

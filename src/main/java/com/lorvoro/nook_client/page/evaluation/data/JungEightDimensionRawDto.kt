/*
 * Holds a nullable list of Jung type entries, where null differs from an empty list.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class JungEightDimensionRawDto(
    val types: List<JungTypeDto>?
)

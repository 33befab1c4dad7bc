/*
 * Pairs one type label with its description text, both declared non-nullable.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class JungTypeDto(
    val type: String,
    val description: String
)

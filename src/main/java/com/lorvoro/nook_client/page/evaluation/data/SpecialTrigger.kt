/*
 * Wraps one optional target_tag value, null when not supplied.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class SpecialTrigger(
    val target_tag: String? = null
)

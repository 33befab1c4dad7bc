/*
 * Groups scoring settings; every property defaults to null, and reverse_scoring_map values may
 * themselves be null.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class ScoringLogic(
    val scoring_system: Map<String, Int>?              = null,
    val reverse_scoring_map: Map<String, Int?>?        = null,
    val dimension_definitions: List<DimensionDefinition>? = null,
    val special_trigger: SpecialTrigger?               = null
)

/*
 * Career fit result: a required label plus optional assessment, advice, field and career texts.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class CareerAdaptationResponseDto(
  val label: String,
  val assessment: String? = null,
  val challengeAndAdvice: String? = null,
  val recommendedField: String? = null,
  val recommendedCareer: String? = null,
)

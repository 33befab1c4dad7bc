/*
 * Annual label result with optional career, study, emotion and social texts.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class AnnualLabelResponseDto(
  val annualLabel: String,
  val career: String? = null,
  val study: String? = null,
  val emotion: String? = null,
  val social: String? = null,
)

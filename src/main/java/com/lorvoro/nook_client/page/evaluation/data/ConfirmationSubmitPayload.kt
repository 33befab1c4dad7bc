/*
 * User gender, birthday, region and coordinates, sent from the confirmation page.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class ConfirmationSubmitPayload(
  val gender: String,
  val birthday: String,
  val region: String,
  val latitude: Double,
  val longitude: Double,
)

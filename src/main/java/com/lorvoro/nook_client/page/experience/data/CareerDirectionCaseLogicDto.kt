/*
 * Decision-logic part of a case, mapping snake_case JSON keys to camelCase properties; both values
 * may be null.
 */
package com.lorvoro.nook_client.page.experience.data

import com.google.gson.annotations.SerializedName

data class CareerDirectionCaseLogicDto(
    @SerializedName("final_choice") val finalChoice: String?,
    @SerializedName("core_consideration") val coreConsideration: String?
)

/*
 * Holds one question with its options as a nullable list of RawOption; every property defaults to
 * null.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class RawQuestion(
    val q_id: Int?                    = null,
    val question_text: String?        = null,
    val title: String?                = null,
    val options: List<RawOption>?     = null,
    val category: String?             = null,
    val dimension: String?            = null
)

/*
 * Immutable page state whose defaults describe a page that has not yet been initialized: ids of
 * zero, a null favorite id, share JSON and model, and every flag false.
 */
package com.lorvoro.nook_client.page.mbti_result

import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel

data class MBTIResultUiState(
    val initialized: Boolean = false,
    val questionnaireId: Long = 0L,
    val submissionId: Long = 0L,
    val favoriteId: String? = null,
    val resultJsonForShare: String? = null,
    val model: MBTIResultModel? = null,
    val isFavoriteRequesting: Boolean = false,
    val isLoadingResult: Boolean = false,
    val loadError: Boolean = false,
    val favoritedFromServer: Boolean = false
)

package com.lorvoro.nook_client.login.viewmodel

import com.lorvoro.nook_client.login.data.model.CountryCode

/**
 * 国家区号 UI 状态
 */
data class CountryCodeUiState(
    val countryCodes: List<CountryCode> = emptyList(),
    val groupedCodes: Map<String, List<CountryCode>> = emptyMap(),
    val sortedTags: List<String> = emptyList(),
    val searchQuery: String = "",
    val isLoading: Boolean = false
)

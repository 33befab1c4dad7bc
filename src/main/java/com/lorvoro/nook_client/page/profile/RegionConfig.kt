/*
 * Builds one region option per ISO country code, named in Simplified Chinese with the code as a
 * fallback for a blank name, and sorted by display name.
 */
package com.lorvoro.nook_client.page.profile

import java.util.Locale

// 地区配置。
internal object RegionConfig {
    // 构建中文地区列表（ISO 代码 + 中文名称）。
    fun allCountriesInChinese(): List<RegionOption> {
        val locale = Locale.SIMPLIFIED_CHINESE
        return Locale.getISOCountries()
            .map { code ->
                val chineseName = Locale.Builder()
                    .setRegion(code)
                    .build()
                    .getDisplayCountry(locale)
                    .ifBlank { code }
                RegionOption(
                    code = code,
                    displayName = chineseName
                )
            }
            .sortedBy { it.displayName }
    }
}

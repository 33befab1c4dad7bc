/*
 * Records how Q2 was reached; fromStorage maps "fromq1free" to FromQ1Free and unknown text to
 * None.
 */
package com.lorvoro.nook_client.onboarding.newflow

/** Q2 的进入路径 */
enum class Q2EnteredVia {
    None,
    FromQ1Choice,
    FromQ1Free,
    ;

    companion object {
        /** 按名称（忽略大小写）解析，无匹配或为 null 时返回 [None] */
        fun fromStorage(raw: String?): Q2EnteredVia =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: None
    }
}

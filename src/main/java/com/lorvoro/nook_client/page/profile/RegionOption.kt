package com.lorvoro.nook_client.page.profile

// 用户资料页共享数据：地区选项。
internal data class RegionOption(
    val code: String,
    val displayName: String
)

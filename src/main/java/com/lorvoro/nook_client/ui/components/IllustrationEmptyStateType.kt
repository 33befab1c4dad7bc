package com.lorvoro.nook_client.ui.components

/**
 * Each value needs a branch in defaultIconRes and defaultMessageRes.
 */
enum class IllustrationEmptyStateType {
    /** 無網路。 */
    NoNetwork,

    /** 伺服器錯誤。 */
    ServerError,

    /** 無資料 / 無任何條目。 */
    EmptyData,
}

/*
 * Selects between the two visual variants of the page's pill buttons.
 */
package com.lorvoro.nook_client.page.mbti_result

enum class MBTIPillButtonStyle {
    Primary,
    Secondary
}

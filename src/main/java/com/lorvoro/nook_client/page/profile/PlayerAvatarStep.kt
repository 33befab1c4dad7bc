/*
 * Three ordered states: PREPARE, CROP and GENERATING.
 */
package com.lorvoro.nook_client.page.profile

enum class PlayerAvatarStep {
    PREPARE,
    CROP,
    GENERATING
}

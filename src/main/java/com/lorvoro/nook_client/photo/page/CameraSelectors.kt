package com.lorvoro.nook_client.photo.page

import androidx.camera.core.CameraSelector

/**
 * 카메라 선택 가능한 렌즈 타입을 보관하는 간단한 DTO.
 * - wideAngle: 저배율(울트라 와이드 등)
 * - regular: 기본 와이드
 * - telephoto: 고배율 망원
 */
data class CameraSelectors(
    val wideAngle: CameraSelector? = null,
    val regular: CameraSelector? = null,
    val telephoto: CameraSelector? = null,
)

/*
 * Holds two composable RowScope lambdas, each drawing one fixed Text label; as object properties,
 * each is created once and shared by every caller.
 */
package com.lorvoro.nook_client.photo.page

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * CameraActivity 화면비 선택 버튼의 내용
 * - "3:4" 버튼 텍스트
 * - "9:16" 버튼 텍스트
 */
object ComposableSingletonsCameraActivityKt {

    internal val `lambda$1924213067`: @Composable RowScope.() -> Unit = {
      Text(text = "3:4")
    }

    internal val `lambda$418768962`: @Composable RowScope.() -> Unit = {
      Text(text = "9:16")
    }

}

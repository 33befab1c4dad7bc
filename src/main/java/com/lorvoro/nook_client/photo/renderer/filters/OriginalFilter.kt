package com.lorvoro.nook_client.photo.renderer.filters

import com.lorvoro.nook_client.photo.renderer.BaseCameraFilter

/**
 * 原图滤镜：不做任何处理，直接输出相机画面。
 */
class OriginalFilter : BaseCameraFilter("Original") {
    /**
     * Samples the camera texture at the transformed coordinate and writes it out unchanged.
     */
    override val fragmentShader: String get() {
        return """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 texCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, texCoord);
            }
        """.trimIndent()
    }
}

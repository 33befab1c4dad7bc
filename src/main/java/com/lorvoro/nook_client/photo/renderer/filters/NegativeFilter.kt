/*
 * Supplies a fragment shader, under the filter name "Negative", that inverts each color channel of
 * the external camera texture and keeps the sample's alpha.
 */
package com.lorvoro.nook_client.photo.renderer.filters

import com.lorvoro.nook_client.photo.renderer.BaseCameraFilter

/**
 * 负片效果滤镜
 */
class NegativeFilter : BaseCameraFilter("Negative") {
    override val fragmentShader: String get() {
        // Each channel c becomes 1.0 - c, so (0.2, 0.5, 1.0) becomes (0.8, 0.5, 0.0). Alpha passes
        // through unchanged.
        return """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 texCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                vec4 originalColor = texture2D(sTexture, texCoord);
                vec3 invertedColor = 1.0 - originalColor.rgb;
                gl_FragColor = vec4(invertedColor, originalColor.a);
            }
        """.trimIndent()
    }
}

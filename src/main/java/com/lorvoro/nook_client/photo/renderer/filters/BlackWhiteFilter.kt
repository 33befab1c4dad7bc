/*
 * Supplies a fragment shader, under the filter name "B&W", that turns each sample of the external
 * camera texture into an opaque gray pixel.
 */
package com.lorvoro.nook_client.photo.renderer.filters

import com.lorvoro.nook_client.photo.renderer.BaseCameraFilter

/**
 * 黑白滤镜
 */
class BlackWhiteFilter : BaseCameraFilter("B&W") {
    override val fragmentShader: String get() {
        // Gray is the weighted sum 0.299R + 0.587G + 0.114B, so pure red (1, 0, 0) becomes 0.299.
        // Alpha is forced to 1.0, so source transparency is lost.
        return """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 texCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                vec4 color = texture2D(sTexture, texCoord);
                float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));
                gl_FragColor = vec4(gray, gray, gray, 1.0);
            }
        """.trimIndent()
    }
}

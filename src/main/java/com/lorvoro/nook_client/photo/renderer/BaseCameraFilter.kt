/*
 * Defines the abstract filter: a name, a required fragment shader, overridable group list, and a
 * default vertex shader that subclasses may replace.
 */
package com.lorvoro.nook_client.photo.renderer

/**
 * 滤镜基类
 * @param name 滤镜名称 要唯一
 */
abstract class BaseCameraFilter(
    open val name: String
) {
    // 所属滤镜组
    open fun filterGroups(): Array<FilterGroup> =
        arrayOf(FilterGroup.CameraColorFilter)

    /**
     * 片段着色器脚本
     */
    abstract val fragmentShader: String

    /**
     * Positions pass through unchanged; texture coordinates are multiplied by uTransformMatrix
     * before reaching the fragment shader.
     */
    open val vertexShader: String
        get() = """
        attribute vec4 vPosition;
        attribute vec2 vTexCoord;
        // The transformation matrix from CameraX, passed from C++
        uniform mat4 uTransformMatrix;
        varying vec2 texCoord;
        void main() {
            gl_Position = vPosition;
            // Apply the transformation to the texture coordinates
            texCoord = (uTransformMatrix * vec4(vTexCoord, 0.0, 1.0)).xy;
        }
    """.trimIndent()
}

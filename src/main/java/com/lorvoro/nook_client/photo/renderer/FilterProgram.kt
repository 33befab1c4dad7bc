/*
 * Compiles a filter's vertex and fragment shaders, links them into a program and looks up
 * attribute and uniform locations by fixed names. Construction needs a current GL context on the
 * calling thread. Any compile or link failure throws RuntimeException carrying the driver's info
 * log. After linking, the shader objects are deleted because the program keeps its own reference.
 */
package com.lorvoro.nook_client.photo.renderer

import android.opengl.GLES20

/**
 * 封装单个OpenGL ES着色器程序及其统一变量的句柄。
 * @param filter 用于创建着色器程序的滤镜对象。
 */
class FilterProgram(filter: BaseCameraFilter) {

    // OpenGL程序ID
    val programId: Int
    // attribute 与 uniform 变量句柄
    val positionHandle: Int
    val texCoordHandle: Int
    val textureHandle: Int
    val textureSizeHandle: Int
    val texMatrixHandle: Int
    val timeHandle: Int
    val previewSizeHandle: Int
    val viewSizeHandle: Int


    init {
        // 编译着色器
        val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, filter.vertexShader)
        val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, filter.fragmentShader)

        // 创建OpenGL程序
        programId = GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, vertexShader)
            GLES20.glAttachShader(it, fragmentShader)
            GLES20.glLinkProgram(it)

            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(it, GLES20.GL_LINK_STATUS, linkStatus, 0)
            // A zero status means linking failed; the log is read before the program is deleted,
            // since it is unavailable afterwards.
            if (linkStatus[0] == 0) {
                val error = GLES20.glGetProgramInfoLog(it)
                GLES20.glDeleteProgram(it)
                throw RuntimeException("Shader program linking failed: $error")
            }
        }

        // 初始化句柄
        positionHandle = GLES20.glGetAttribLocation(programId, "vPosition")
        texCoordHandle = GLES20.glGetAttribLocation(programId, "vTexCoord")
        textureHandle = GLES20.glGetUniformLocation(programId, "sTexture")
        textureSizeHandle = GLES20.glGetUniformLocation(programId, "uTextureSize")
        // Lookups return -1 for names the shaders lack or drop; the default vertex shader declares
        // uTransformMatrix, not uTexMatrix, so with it this handle is -1.
        texMatrixHandle = GLES20.glGetUniformLocation(programId, "uTexMatrix")
        timeHandle = GLES20.glGetUniformLocation(programId, "iTime")
        previewSizeHandle = GLES20.glGetUniformLocation(programId, "uPreviewSize")
        viewSizeHandle = GLES20.glGetUniformLocation(programId, "uViewSize")

        // 链接后可以删除着色器对象
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
    }

    /**
     * 编译单个着色器。
     */
    private fun compileShader(type: Int, shaderCode: String): Int {
        // The new shader id is returned only when compilation succeeds; otherwise the shader is
        // deleted and the exception aborts the FilterProgram constructor.
        return GLES20.glCreateShader(type).also { shader ->
            GLES20.glShaderSource(shader, shaderCode)
            GLES20.glCompileShader(shader)

            // 检查是否编译成功
            val compileStatus = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
            if (compileStatus[0] == 0) {
                val error = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw RuntimeException("Shader compilation failed: $error")
            }
        }
    }

}

/*
 * Drives camera preview through a GLSurfaceView. When the surface is created it makes an external
 * OES texture, wraps it in a SurfaceTexture and hands that to the caller's callback. Each drawn
 * frame latches the newest image and passes the texture id, transform matrix and timestamp to
 * native code for rendering. Recording, capture and filter changes are forwarded to the native
 * interfaces, and only updateFilters is queued onto the GL thread.
 */
package com.lorvoro.nook_client.photo.renderer

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.Surface
import com.lorvoro.nook_client.cameraFilter.CameraFilterNativeInterface
import com.lorvoro.nook_client.cameraFilter.CameraSurfaceNativeInterface
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * CameraRenderer 使用 GLSurfaceView + SurfaceTexture 实现相机预览渲染
 *
 */
class CameraRenderer(
    private val glSurfaceView: GLSurfaceView,
    private val onSurfaceTextureReady: (SurfaceTexture) -> Unit
) : GLSurfaceView.Renderer {

    private var surfaceTexture: SurfaceTexture? = null
    /**
     * -1 means no texture exists yet, and onDrawFrame skips native drawing while it holds.
     */
    private var cameraTextureId: Int = -1

    // 用于存储变换矩阵的成员变量
    private val textureTransformMatrix = FloatArray(16)

    /**
     * The client version must be set before setRenderer; in RENDERMODE_WHEN_DIRTY, onDrawFrame
     * runs only when a render is requested.
     */
    init {
        glSurfaceView.apply {
            setEGLContextClientVersion(2)
            setRenderer(this@CameraRenderer)
            renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        }
    }

    /**
     * 开始录制到提供的 Surface
     * @param surface 用于录制的目标 Surface
     */
    fun startRecording(surface: Surface) {
        CameraSurfaceNativeInterface.nativeStartRecording(surface)
    }

    /**
     * 停止录制
     */
    fun stopRecording() {
        CameraSurfaceNativeInterface.nativeStopRecording()
    }

    /**
     * 请求捕获一帧图像
     * @param callback 回调接口，用于接收捕获到的图像数据
     */
    fun captureFrame(callback: (ByteArray, Int, Int) -> Unit) {
        // Wraps the lambda in an object exposing onFrameCaptured(ByteArray, Int, Int), which
        // forwards to the callback.
        val wrapper = object {
            fun onFrameCaptured(data: ByteArray, width: Int, height: Int) {
                callback(data, width, height)
            }
        }
        CameraSurfaceNativeInterface.nativeCaptureFrame(wrapper)
    }

    /**
     * Posted to the GL thread with queueEvent; group names go as varargs, so the default
     * CameraColorFilter group yields one "ColorGrading" argument.
     */
    fun updateFilters(baseFilter: BaseCameraFilter) {
        glSurfaceView.queueEvent {
            CameraFilterNativeInterface.setFilter(
                baseFilter.name,
                baseFilter.vertexShader,
                baseFilter.fragmentShader,
                *baseFilter.filterGroups().map { it.groupName }.toTypedArray()
            )
        }
    }

    /**
     * Runs on the GL thread when the EGL surface is created; native preparation comes first, then
     * the texture the SurfaceTexture is bound to.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // 在 OpenGL 线程中准备原生资源
        CameraSurfaceNativeInterface.nativeOnSurfaceCreated()
        // 创建用于接收相机帧的纹理
        cameraTextureId = createOesTexture()

        // 创建 SurfaceTexture
        val surface = SurfaceTexture(cameraTextureId)

        // 回调，让调用者处理 SurfaceTexture
        onSurfaceTextureReady(surface)
        // 保存 SurfaceTexture 实例，用于在 onDrawFrame 中更新
        surfaceTexture = surface
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // 将尺寸变化通知到原生端
        CameraSurfaceNativeInterface.nativeOnSurfaceChanged(width, height)
    }

    /**
     * updateTexImage must come before getTransformMatrix, because the matrix belongs to the frame
     * just latched; the timestamp is in nanoseconds.
     */
    override fun onDrawFrame(gl: GL10?) {
        surfaceTexture?.let { st ->
            // 1. 更新 SurfaceTexture，使其接收最新帧
            st.updateTexImage()

            // 2. 从 SurfaceTexture 获取最新的变换矩阵
            st.getTransformMatrix(textureTransformMatrix)

            if (cameraTextureId != -1) {
                // 3. 将纹理ID和变换矩阵传递给原生端进行渲染
                CameraSurfaceNativeInterface.nativeOnDrawFrame(
                    cameraTextureId,
                    textureTransformMatrix,
                    st.timestamp
                )
            }
        }
    }

    /**
     * OES textures do not support mipmaps, so GL_LINEAR is used for minification; the texture is
     * unbound before returning.
     */
    private fun createOesTexture(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        val textureId = textures[0]
        // 使用 GL_TEXTURE_EXTERNAL_OES 用于相机 SurfaceTexture
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        return textureId
    }

    /**
     * Frees native resources first, then the SurfaceTexture if one was created.
     */
    fun release() {
        // 释放原生资源
        CameraSurfaceNativeInterface.nativeRelease()
        surfaceTexture?.release()
    }
}

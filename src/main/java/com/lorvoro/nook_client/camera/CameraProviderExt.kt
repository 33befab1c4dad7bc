package com.lorvoro.nook_client.camera

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import java.util.concurrent.Executor

/**
 * Obtains the process-wide CameraX provider. The result arrives on [executor]: [onReady] with the
 * provider once CameraX is initialised, or [onError] with the cause if initialisation failed.
 */
fun getProcessCameraProvider(
    context: Context,
    executor: Executor,
    onReady: (ProcessCameraProvider) -> Unit,
    onError: (Throwable) -> Unit,
) {
    val future = ProcessCameraProvider.getInstance(context)
    future.addListener(
        {
            val provider = try {
                future.get()
            } catch (e: Exception) {
                // get() wraps the real failure in an ExecutionException.
                onError(e.cause ?: e)
                return@addListener
            }
            onReady(provider)
        },
        executor,
    )
}

/**
 * Turns the torch on or off. A null camera (not bound yet, or already released) is ignored.
 */
fun Camera?.setTorch(enabled: Boolean) {
    this?.cameraControl?.enableTorch(enabled)
}

/*
 * Turns accelerometer events into a shake callback. It samples at most every 100 ms, scales the
 * change in acceleration since the last sample by the elapsed time, and fires when that exceeds a
 * threshold, at most once every 4 seconds. Call start to register and stop to unregister, each
 * with a Context.
 */
package com.lorvoro.nook_client.baselib.debug

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * 摇一摇检测器：使用 SensorManager 监听加速度变化，
 * 当检测到摇晃时回调。
 */
class ShakeDetector(private val onShake: () -> Unit) : SensorEventListener {

    companion object {
        private const val SHAKE_THRESHOLD = 1000.0 // 摇晃加速度阈值
        private const val MIN_UPDATE_INTERVAL_MS = 100L
        private const val MIN_SHAKE_INTERVAL_MS = 4_000L // 防抖间隔
    }

    private var lastShakeTime = 0L
    private var lastUpdateTime = 0L
    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f

    /**
     * If there is no sensor service or accelerometer, it returns without registering.
     */
    fun start(context: Context) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    /**
     * unregisterListener(this) removes this listener from every sensor.
     */
    fun stop(context: Context) {
        (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
            ?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val now = System.currentTimeMillis()
        // Events closer than 100 ms are dropped without updating the stored values. On the first
        // event, lastUpdateTime is 0, so the elapsed time is huge and no shake is reported.
        if ((now - lastUpdateTime) < MIN_UPDATE_INTERVAL_MS) return
        val timeDiff = now - lastUpdateTime
        lastUpdateTime = now

        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]

        val deltaX = x - lastX
        val deltaY = y - lastY
        val deltaZ = z - lastZ

        val speed = Math.sqrt((deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ).toDouble())
        // For example, a change of magnitude 12 over 100 ms gives 12 / 100 × 10 000 = 1 200, which
        // is above 1 000.
        val shakeSpeed = speed / timeDiff * 10000

        // After a shake, further shakes within 4 seconds are ignored.
        if (shakeSpeed > SHAKE_THRESHOLD && (now - lastShakeTime) > MIN_SHAKE_INTERVAL_MS) {
            lastShakeTime = now
            onShake()
        }
        // Updated after the comparison, so the next delta is measured from this sample.
        lastX = x; lastY = y; lastZ = z
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}

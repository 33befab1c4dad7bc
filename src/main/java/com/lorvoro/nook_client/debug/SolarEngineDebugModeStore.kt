/*
 * Stores a single debug-mode flag in its own MMKV instance, which reads as false until it is set.
 */
package com.lorvoro.nook_client.debug

import com.tencent.mmkv.MMKV

object SolarEngineDebugModeStore {

    private const val KEY_IS_DEBUG_MODEL = "solar_engine_is_debug_model"

    private const val MMKV_ID = "debug_env"

    /**
     * Created once on first use, even when accessed from several threads.
     */
    private val mmkv by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MMKV.mmkvWithID(MMKV_ID) }

    fun isDebugModelEnabled(): Boolean = mmkv.decodeBool(KEY_IS_DEBUG_MODEL, false)

    fun setDebugModelEnabled(value: Boolean) {
        mmkv.encode(KEY_IS_DEBUG_MODEL, value)
    }
}

package com.lorvoro.nook_client.host

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.lorvoro.nook_client.baselib.debug.EnvManager
import com.lorvoro.nook_client.platform.releaseUiDispatcher
import com.lorvoro.nook_client.stubs.server.NookBackend
import com.tencent.mmkv.MMKV
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

/**
 * The host's part of the app's environment: as soon as the app opens its key-value storage (the
 * first step of its start), the app's own debug environment is stored as CUSTOM with the backend
 * stand-in's localhost addresses, before anything reads them. No run or test reaches another host.
 * Each start is a new process on a device: the view-model factory that androidx caches per process
 * (with the Application it was made for) is dropped, so an earlier test's app is not reused, and
 * the main thread's Compose dispatcher, left waiting by an earlier test, is released.
 */
@Implements(MMKV::class)
class ShadowHostEnvironment {
    companion object {
        @JvmStatic
        @Implementation
        fun initialize(context: Context): String {
            val root = reflector(MMKVReflector::class.java).initialize(context)
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            releaseUiDispatcher()
            EnvManager.setCustomApiUrl(NookBackend.apiUrl)
            EnvManager.setCustomWsUrl(NookBackend.wsUrl)
            EnvManager.setCurrentEnv(EnvManager.Env.CUSTOM)
            return root
        }
    }

    @ForType(MMKV::class)
    interface MMKVReflector {
        @Static
        @Direct
        fun initialize(context: Context): String
    }
}

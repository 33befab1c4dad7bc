package com.lorvoro.nook_client.host

import android.content.Context
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import com.lorvoro.nook_client.baselib.debug.EnvManager
import com.lorvoro.nook_client.stubs.server.NookBackend
import com.tencent.mmkv.MMKV
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static
import kotlin.coroutines.ContinuationInterceptor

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

/**
 * The main thread's Compose dispatcher is made once per thread and so outlives a test on the JVM
 * host; when a test ends with its dispatch message still queued, the host drops the message and
 * the dispatcher waits for it for ever (effects of later screens never run). A new process on a
 * device starts without that: the flags are cleared and what waits is run.
 */
private fun releaseUiDispatcher() {
    val dispatcher = AndroidUiDispatcher.CurrentThread[ContinuationInterceptor] as AndroidUiDispatcher
    val type = AndroidUiDispatcher::class.java
    listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
        type.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
    type.getDeclaredMethod("performTrampolineDispatch").apply { isAccessible = true }.invoke(dispatcher)
}

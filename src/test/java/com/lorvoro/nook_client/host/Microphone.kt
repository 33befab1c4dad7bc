package com.lorvoro.nook_client.host

import android.Manifest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The host's microphone: the app may record, and it hears a steady tone, 16 kHz samples in real time. */
object Microphone {
    fun speak() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts / 16L)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = ((i % 40) * 500 - 10_000).toShort()
                return sizeInShorts
            }
        })
    }

    /** Silences it again (a test's last step). */
    fun quiet() = ShadowAudioRecord.clearSource()
}

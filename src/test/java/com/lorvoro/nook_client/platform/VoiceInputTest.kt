package com.lorvoro.nook_client.platform

import android.Manifest
import com.lorvoro.nook_client.baselib.voice.VoiceInputResult
import com.lorvoro.nook_client.baselib.voice.VoiceInputServiceImpl
import com.lorvoro.nook_client.baselib.voice.VoiceInputState
import com.lorvoro.nook_client.baselib.voice.engines.IFlytekASREngine
import com.lorvoro.nook_client.host.Screen
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    @After
    fun quietMicrophone() = ShadowAudioRecord.clearSource()

    @Test
    fun speechGoesToTheRecognitionSocketAndComesBackAsText() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The host's microphone: 16 kHz samples delivered in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts / 16L)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = ((i % 40) * 500 - 10_000).toShort()
                return sizeInShorts
            }
        })
        val voice = VoiceInputServiceImpl(IFlytekASREngine(IFlytekASREngine.Config(appID = "YOUR_IFLYTEK_APP_ID", apiKey = "YOUR_IFLYTEK_API_SECRET")))
        voice.start(app, saveAudio = true)
        Screen.waitUntil { voice.state.value is VoiceInputState.Recording }
        Screen.waitUntil { voice.partialText.value.isNotEmpty() } // a partial result after a second of audio

        var result: Result<VoiceInputResult>? = null
        voice.stop { result = it }
        Screen.waitUntil { result != null }
        val heard = result!!.getOrThrow()
        assertTrue(heard.text, heard.text.matches(Regex("（\\d+\\.\\d秒语音）")))
        assertTrue(heard.audioFile!!.length() > 44) // the WAV kept in the cache
    }
}

/*
 * Runs one recording through VoiceInputServiceImpl with the iFlytek engine while the host
 * microphone produces sound. The test checks that the state reaches Recording, that partial text
 * appears and that stop hands back a result. The final text must be a parenthesized duration in
 * seconds with one decimal. With saveAudio set, the result must carry an audio file longer than 44
 * bytes, the size of a canonical WAV header, so the file holds samples beyond the header. The
 * @After step silences the microphone for later tests.
 */
package com.lorvoro.nook_client.platform

import com.lorvoro.nook_client.baselib.voice.VoiceInputResult
import com.lorvoro.nook_client.baselib.voice.VoiceInputServiceImpl
import com.lorvoro.nook_client.baselib.voice.VoiceInputState
import com.lorvoro.nook_client.baselib.voice.engines.IFlytekASREngine
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Microphone
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    @After
    fun quietMicrophone() = Microphone.quiet()

    @Test
    fun speechGoesToTheRecognitionSocketAndComesBackAsText() {
        val app = RuntimeEnvironment.getApplication()
        Microphone.speak()
        val voice = VoiceInputServiceImpl(IFlytekASREngine(IFlytekASREngine.Config(appID = "YOUR_IFLYTEK_APP_ID", apiKey = "YOUR_IFLYTEK_API_SECRET")))
        voice.start(app, saveAudio = true)
        Screen.waitUntil { voice.state.value is VoiceInputState.Recording }
        Screen.waitUntil { voice.partialText.value.isNotEmpty() } // a partial result after a second of audio

        var result: Result<VoiceInputResult>? = null
        // stop reports through a callback, so the result is read only after that callback has set
        // it.
        voice.stop { result = it }
        Screen.waitUntil { result != null }
        val heard = result!!.getOrThrow()
        assertTrue(heard.text, heard.text.matches(Regex("（\\d+\\.\\d秒语音）")))
        assertTrue(heard.audioFile!!.length() > 44) // the WAV kept in the cache
    }
}
